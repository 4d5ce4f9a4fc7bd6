/*
 * Screen categories, each carrying its lowercase string name.
 */
package io.elbevia.sdk.core.models

enum class WTScreenType(val sName: String) {
    PAGE("page"),
    DIALOG("dialog"),
    BOTTOM_SHEET("bottom_sheet"),
    WEB_VIEW("webview"),
    OTHER("other")
}
