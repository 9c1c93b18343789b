/*
 * Node callback that maps one object to another through transform.
 */
package app.intstack;

public interface ObjectMapper extends NodeCallback {
    Object transform(Object obj);
}
