/*
 * Holds the project's entitlement token, which events send as entitlement_token and leave out when
 * it is null.
 */
package com.allalin.articlelibrary.data.room.models

class TWXProject(var entitlementToken: String? = null)
