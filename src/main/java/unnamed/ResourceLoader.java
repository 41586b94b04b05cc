/*
 * Loads a script on its own thread through ScriptExecutor.loadScript, then sets the executor's
 * screenState to 1 once loading returns.
 */
package unnamed;

final class ResourceLoader extends Thread {

    private final String resourcePath;
    private final ScriptExecutor manager;

    ResourceLoader(ScriptExecutor manager, String resourcePath) {
        this.manager = manager;
        this.resourcePath = resourcePath;
    }

    public final void run() {
        ScriptExecutor.loadScript(manager, resourcePath);
        this.manager.screenState = 1;
    }
}
