// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.filter;

import java.io.Serializable;

/**
 * A filter as the filter grid edits it and stores it as JSON.
 */
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;
}
