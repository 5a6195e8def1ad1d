/*
 * Holds a content item's id, name and content type; purchase events treat a "pdf" type
 * differently.
 */
package com.allalin.articlelibrary.data.room.models

class TWXContentItem(var id: String? = null, var name: String? = null, var contentType: String? = null)
