// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.core;

/**
 * A request of the platform's views; the stand-in sends none.
 */
public class Form {
}
