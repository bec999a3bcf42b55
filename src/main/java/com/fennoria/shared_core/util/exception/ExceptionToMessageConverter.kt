package com.fennoria.shared_core.util.exception

/**
 * What the exception converters return: the message to show and how to show it.
 */
class ExceptionToMessageConverter {
    open class Result(
        val message: CharSequence,
        val mode: ResultMode,
    )

    /**
     * A short message for a snackbar, with the full text for the dialog behind it.
     */
    class SnackbarResult(
        val snackBarMessage: String,
        val fullMessage: String,
    ) : Result(snackBarMessage, ResultMode.SnackbarOrDialog)

    enum class ResultMode {
        Toast,
        SnackbarOrDialog,
        DialogWithDMReauth,
        DialogWithReauth,
        Dialog,
    }
}
