/*
 * Declares the purchase-validation contract: validatePurchase turns an InAppPurchaseEvent into a
 * ValidationResult that holds either the server's JSON response or an MRGSError, never both.
 */
package games.my.mrgs.internal.payautotracker

import games.my.mrgs.MRGSError
import org.json.JSONObject

internal interface Api {

    class ValidationResult private constructor(
        private val receipt: Receipt,
        val serverResponse: JSONObject?,
        val error: MRGSError?,
    ) {
        /**
         * Success depends only on the absence of an error.
         */
        val isSuccessful: Boolean
            get() = error == null

        companion object {
            fun success(receipt: Receipt, response: JSONObject) =
                ValidationResult(receipt, response, null)

            fun failure(receipt: Receipt, error: MRGSError) =
                ValidationResult(receipt, null, error)
        }
    }

    suspend fun validatePurchase(event: InAppPurchaseEvent): ValidationResult
}
