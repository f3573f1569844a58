/* Stand-in of the gateway host: the base type of stored records. */
package simpleorm.dataset;

import java.io.Serializable;

public abstract class SRecordInstance implements Serializable {
}
