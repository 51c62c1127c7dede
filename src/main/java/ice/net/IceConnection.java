/*
 * Declares a single no-argument remove operation within this package.
 */
package ice.net;

interface IceConnection {
    void remove();
}
