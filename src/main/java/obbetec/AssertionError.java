/*
 * Unchecked error that carries a message; Debug.ASSERT throws it when a check fails.
 */
package obbetec;

class AssertionError extends Error {

  AssertionError(String e) {
    super(e);
  }

}
