/*
 * Callback that Monitor.singleChoice calls with the picked choice, or null when none is checked.
 */
package companion.talmenia.www.companion;

interface AlertDialogEvent {
    void ok(String choice);
}
