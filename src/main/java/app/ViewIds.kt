package app

import com.allatix.rentforroms.R

/** The ids of the views that the screens look up: the app's own R.id. */
typealias ViewIds = R.id
