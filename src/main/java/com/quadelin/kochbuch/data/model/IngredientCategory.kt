/*
 * Defines seven category constants, with no fields or behavior attached.
 */
package com.quadelin.kochbuch.data.model

enum class IngredientCategory { VEGETABLE, FRUIT, SALAD, HERB, MUSHROOM, NUT, OTHER }
