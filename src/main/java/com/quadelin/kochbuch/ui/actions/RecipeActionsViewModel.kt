package com.quadelin.kochbuch.ui.actions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.AppContainer
import com.quadelin.kochbuch.data.menu.Dish
import com.quadelin.kochbuch.data.menu.Menu
import com.quadelin.kochbuch.data.menu.sortByPlannedDate
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.data.text.Markdown
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Runs the actions on a recipe — *delete*, *copy*, *share*, *add to shopping list* and
 * *add to menu*.
 *
 * The dialogs are state this view model holds (observable), while the completion events go out
 * once as [Event]s.
 */
class RecipeActionsViewModel(private val app: AppContainer) : ViewModel() {

    /** The dialog currently asking for something, or `null`. */
    val dialog = MutableStateFlow<Dialog?>(null)

    /** True while an action is running. */
    val busy = MutableStateFlow(false)

    sealed interface Dialog {
        /** Confirm deleting [ref], called [name]. */
        data class ConfirmDelete(val ref: RecipeRef, val name: String) : Dialog

        /** Pick which cookbook to copy [ref] into. */
        data class ChooseCopyTarget(
            val ref: RecipeRef,
            val name: String,
            val targets: List<CookbookConfig>,
        ) : Dialog

        /** Choose how many servings to use and which list to add to. */
        data class AddToShopping(
            val ref: RecipeRef,
            val recipe: Recipe,
            val lists: List<ShoppingList>,
            /** Indices of the ingredient lines the pantry already covers. */
            val pantryLines: Set<Int>,
            /** Whether a session is active. */
            val loggedIn: Boolean,
        ) : Dialog

        /** Choose which menu to add [ref] to (or create a new one). */
        data class AddToMenu(
            val ref: RecipeRef,
            val recipe: Recipe,
            val menus: List<Menu>,
            val loggedIn: Boolean,
        ) : Dialog
    }

    sealed interface Event {
        /** The recipe at [ref] was deleted. */
        data class Deleted(val ref: RecipeRef) : Event

        /** The recipe was copied into [target] as [recipeId]. */
        data class Copied(val target: CookbookConfig, val recipeId: String) : Event

        /** [count] ingredients were added to [list]. */
        data class AddedToList(val list: ShoppingList, val count: Int) : Event

        /** The recipe was added to menu [menuId] (new or existing). */
        data class AddedToMenu(val menuId: String, val menuName: String) : Event

        /** No other writable cookbook exists, so there is nowhere to copy to. */
        data object NoCopyTargets : Event

        /** The action failed; show [error]. */
        data class Failed(val error: Throwable) : Event

        /** Hand [recipe] to the platform share sheet. */
        data class Share(val recipe: Recipe) : Event
    }

    /**
     * BUFFERED lets send return without waiting while the buffer has room, even with no collector.
     * receiveAsFlow delivers each event to one collector, once.
     */
    private val _events = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = _events.receiveAsFlow()

    fun dismiss() {
        dialog.value = null
    }

    fun requestDelete(ref: RecipeRef, name: String) {
        dialog.value = Dialog.ConfirmDelete(ref, name)
    }

    fun requestCopy(ref: RecipeRef, name: String) = launch {
        // Everything you might copy into: any cookbook but the one we're on that you can write
        // to. A writability check can fail; treat that as not writable.
        val targets = app.cookbooks.allCookbooks().filter { cookbook ->
            cookbook.id != ref.cookbookId &&
                runCatching { app.cookbooks.capabilities(cookbook.id).canEdit }.getOrDefault(false)
        }
        // An empty result raises an event instead of opening an empty dialog.
        if (targets.isEmpty()) _events.send(Event.NoCopyTargets)
        else dialog.value = Dialog.ChooseCopyTarget(ref, name, targets)
    }

    fun requestAddToShopping(ref: RecipeRef) = launch {
        val recipe = app.cookbooks.recipe(ref)
        // Which ingredient lines (headings aside) the pantry already covers.
        val catalog = app.seasonal.all()
        val terms = IngredientMatcher.termsFor(catalog)
        // Pantry items with no entry in terms are dropped.
        val pantryTerms = catalog.filter { it.inPantry }.mapNotNull { terms[it.id] }
        // These are indices into recipe.ingredients. Heading lines are never counted as covered.
        val pantryLines = recipe.ingredients.indices
            .filter { index ->
                !Markdown.isHeading(recipe.ingredients[index]) &&
                    pantryTerms.any { IngredientMatcher.matches(recipe.ingredients[index], it) }
            }.toSet()
        dialog.value = Dialog.AddToShopping(
            ref = ref,
            recipe = recipe,
            lists = app.shopping.all()
                .filter { it.canEdit }
                // Most recently modified first.
                .sortedByDescending { it.modified },
            pantryLines = pantryLines,
            loggedIn = app.account.session.value != null,
        )
    }

    fun requestAddToMenu(ref: RecipeRef) = launch {
        val recipe = app.cookbooks.recipe(ref)
        val menus = app.menus.all()
            .filter { it.canEdit }
            // Ordered by planned date.
            .sortByPlannedDate()
        dialog.value = Dialog.AddToMenu(
            ref = ref,
            recipe = recipe,
            menus = menus,
            loggedIn = app.account.session.value != null,
        )
    }

    fun addToMenu(
        ref: RecipeRef,
        recipe: Recipe,
        menuId: String?,
        newName: String,
        newOnline: Boolean,
        persons: Int,
    ) = launch {
        dialog.value = null
        val dish = Dish(
            "",
            ref,
            recipe.name,
            recipe.imageUrl,
            recipe.servings?.takeIf { it > 0 },
        )
        // An existing menu keeps its id, and create returns the id of the new menu.
        val targetId = if (menuId != null) {
            app.menus.addDishes(menuId, listOf(dish))
            menuId
        } else {
            app.menus.create(newName, persons, newOnline, listOf(dish))
        }
        // The menu is re-read for its stored name. If it isn't found, newName is used instead.
        val saved = app.menus.all().firstOrNull { it.id == targetId }
        _events.send(Event.AddedToMenu(targetId, saved?.name ?: newName))
    }

    /** Sends the recipe at [ref] to be shared. */
    fun requestShare(ref: RecipeRef) = launch {
        _events.send(Event.Share(app.cookbooks.recipe(ref)))
    }

    fun delete(ref: RecipeRef) = launch {
        dialog.value = null
        app.cookbooks.delete(ref)
        _events.send(Event.Deleted(ref))
    }

    fun copyTo(ref: RecipeRef, target: CookbookConfig) = launch {
        dialog.value = null
        val copy = app.cookbooks.copy(ref, target.id)
        _events.send(Event.Copied(target, copy.id))
    }

    /**
     * Adds [selected] ingredient lines, scaled to [servings], to [listId], or to a new list.
     *
     * [recipe] is handed in from the dialog rather than re-fetched.
     */
    fun addToShopping(
        ref: RecipeRef,
        recipe: Recipe,
        selected: List<String>,
        servings: Int,
        listId: String?,
        newListName: String,
        newListOnline: Boolean,
    ) = launch {
        // The dialog closes before the work starts, so a failure shows up as an event, not in the
        // dialog.
        dialog.value = null
        // A missing or non-positive servings count falls back to 1. For example, a recipe for 4
        // scaled to 6 gives a factor of 1.5, while a recipe with no servings scaled to 6 gives a
        // factor of 6.
        val base = recipe.servings?.takeIf { it > 0 } ?: 1
        val factor = servings.toDouble() / base
        // An existing list by id; a new list by name otherwise.
        val targetId = listId ?: app.shopping.create(newListName, newListOnline)
        app.shopping.addRecipe(targetId, ref, recipe, selected, servings, factor)
        // first throws if targetId is not in the list. The lines are already added by then, and
        // the exception still turns into a Failed event.
        val list = app.shopping.all().first { it.id == targetId }
        // The count is the number of selected lines, not what addRecipe reports.
        _events.send(Event.AddedToList(list, selected.size))
    }

    /**
     * Every action runs through here. Cancellation is rethrown so the scope can cancel cleanly,
     * and any other exception becomes a Failed event. busy is set for the whole block and cleared
     * in finally, whether the block succeeds or fails.
     */
    private fun launch(block: suspend () -> Unit): Job =
        viewModelScope.launch {
            busy.value = true
            try { block() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { _events.send(Event.Failed(e)) }
            finally { busy.value = false }
        }
}
