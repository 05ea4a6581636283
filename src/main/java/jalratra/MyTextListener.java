/*
 * Callback for new text; RedirectStderr passes it each chunk written to stderr.
 */
package jalratra;

interface MyTextListener  {
        void textValueChanged(String s);
}
