/* Stand-in of the gateway host: the base type of stored records. */
package simpleorm.dataset;

public abstract class SRecordInstance {
}
