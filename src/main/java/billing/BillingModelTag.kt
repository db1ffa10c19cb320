/*
 * Supplies BillingModel's simple class name, the tag for BillingModel's log messages.
 */
package billing

internal object BillingModelTag {

    val tag = BillingModel::class.java.simpleName

}
