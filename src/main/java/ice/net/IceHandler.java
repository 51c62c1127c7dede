/*
 * Declares a remove operation taking any object, within this package.
 */
package ice.net;

interface IceHandler {
    void remove(Object obj);
}
