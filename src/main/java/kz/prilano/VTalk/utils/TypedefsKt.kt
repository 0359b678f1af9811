/*
 * Function types for item, toolbar, page, progress and phone callbacks. Two progress aliases have
 * the same shape.
 */
package kz.prilano.VTalk.utils

typealias OnItemSelectedListener = (item: Any) -> Unit
typealias OnToolbarItemClickListener = (item: Int) -> Unit
typealias OnPageSelectedListener = (position: Int) -> Unit
typealias OnProgressChangedListener = (progress: Int) -> Unit
typealias OnPhoneSelectedListener = (phone: String) -> Unit
typealias OnProgressChanged = (progress: Int) -> Unit
