/*
 * Holds a collection's id and name, which analytics events report as owner or parent fields.
 */
package com.allalin.articlelibrary.data.room.models

class TWXCollection(var id: String? = null, var name: String? = null)
