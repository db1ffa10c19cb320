/*
 * Supplies BillingManager's simple class name as a constant tag string.
 */
package billing

internal object BillingManagerTag {

    val tag = BillingManager::class.java.simpleName

}
