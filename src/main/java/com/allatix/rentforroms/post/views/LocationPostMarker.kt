/*
 * Declares no members, so implementing it adds no methods or behaviour.
 */
package com.allatix.rentforroms.post.views

interface LocationPostMarker
