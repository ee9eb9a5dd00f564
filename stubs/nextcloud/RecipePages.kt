// Stands in for recipe websites the user imports from: a page with a schema.org Recipe in
// <script type="application/ld+json">, one with the Recipe inside an @graph, and a page with none.
// Served by NextcloudStub under /pages/ (recipe.html, graph.html, plain.html, image.png).
package com.quadelin.kochbuch.stubs.nextcloud

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

fun Route.recipePages() {
    get("/pages/{page}") {
        val base = "http://${call.request.host()}:${call.request.port()}"
        when (call.parameters["page"]) {
            "recipe.html" -> call.respondText(page("Tomato soup", recipeJsonLd(base)), ContentType.Text.Html)
            "graph.html" -> call.respondText(page("Pancakes", graphJsonLd(base)), ContentType.Text.Html)
            "plain.html" -> call.respondText(page("About us", null), ContentType.Text.Html)
            "image.png" -> call.respondBytes(stubPng(64), ContentType.Image.PNG)
            else -> call.respondText("Not found", status = HttpStatusCode.NotFound)
        }
    }
}

private fun page(title: String, jsonLd: String?) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>$title</title>
${jsonLd?.let { "<script type=\"application/ld+json\">$it</script>" } ?: ""}
</head><body><h1>$title</h1><p>Some text about cooking.</p></body></html>"""

private fun recipeJsonLd(base: String) = """{
  "@context": "https://schema.org",
  "@type": "Recipe",
  "name": "Tomato soup",
  "description": "<p>A quick soup &amp; a classic.</p>",
  "image": ["$base/pages/image.png"],
  "recipeIngredient": ["800 g tomatoes", "1 onion", "2 tbsp olive oil", "500 ml vegetable stock"],
  "recipeInstructions": [
    {"@type": "HowToStep", "text": "Chop the onion and sweat it in the oil."},
    {"@type": "HowToStep", "text": "Add tomatoes and stock, simmer for 25 minutes."},
    {"@type": "HowToStep", "text": "Blend until smooth and season."}
  ],
  "prepTime": "PT15M",
  "cookTime": "PT30M",
  "totalTime": "PT45M",
  "recipeYield": "4 servings",
  "keywords": "soup, vegetarian",
  "recipeCategory": "Starter",
  "tool": ["Pot", "Blender"]
}"""

private fun graphJsonLd(base: String) = """{
  "@context": "https://schema.org",
  "@graph": [
    {"@type": "WebPage", "name": "Pancakes"},
    {"@type": ["Recipe"], "name": "Pancakes",
     "image": {"@type": "ImageObject", "url": "$base/pages/image.png"},
     "recipeIngredient": ["250 g flour", "3 eggs", "500 ml milk"],
     "recipeInstructions": [{"@type": "HowToSection", "name": "Batter", "itemListElement": [
       {"@type": "HowToStep", "text": "Whisk everything together."},
       {"@type": "HowToStep", "text": "Fry thin pancakes."}]}],
     "cookTime": "PT1H", "recipeYield": 2, "keywords": ["sweet", "breakfast"], "recipeCategory": "Dessert"}
  ]
}"""

/** A plain square PNG of [size] pixels, used for every recipe image. */
internal fun stubPng(size: Int): ByteArray {
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(0xE0, 0x60, 0x30); fillRect(0, 0, size, size); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
