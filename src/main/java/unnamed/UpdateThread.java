/*
 * A thread whose run method returns at once, doing nothing.
 */
package unnamed;

final class UpdateThread extends Thread {
    public final void run() {

    }
}
