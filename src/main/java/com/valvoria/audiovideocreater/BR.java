package com.valvoria.audiovideocreater;

/**
 * A generated class to help link data-bound resources with the corresponding
 * view or activity based on a layout variable.
 * <p>
 * Within a layout, access the class using code like the following:
 * <pre class="prettyprint">
 *   &lt;data&gt;
 *     &lt;variable name="age" type="int"/&gt;
 *   &lt;/data&gt;
 * </pre>
 * <br>
 * This class will be generated to have public int fields with values
 * corresponding to the {@code name} attributes of any variable tags within
 * layouts affected by this binding class. Each field in this class will
 * be initialized with a unique integer value which can then be used by
 * data binding to identify fields in data objects for binding. Each
 * field's name may be prefixed with "set" or "get" to appropriately Mutate
 * a field accessor or Mutator.
 */
public class BR {
  /**
   * Zero is the id data binding uses for "all properties". No layout variables are declared, so
   * this is the only field.
   */
  public static final int _all = 0;
}
