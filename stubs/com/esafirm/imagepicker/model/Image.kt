// Stand-in for the esafirm image picker's Image model, which the package registry does not serve:
// one picked image with its id, display name and local file path.
package com.esafirm.imagepicker.model

class Image(val id: Long, val name: String, val path: String) {
    override fun toString() = "Image($id, $name, $path)"
}
