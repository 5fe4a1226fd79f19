/*
 * Pairs each feedback category's display title with its lowercase string form.
 */
package com.belribex.cti.data.feedback

enum class FeedbackType (val typeTitle: String, val typeString: String){
    GENERAL("General", "general"),
    BUG("Bug", "bug"),
    FEATURE("Feature", "feature"),
    SUGGESTION("Suggestion", "suggestion")
}
