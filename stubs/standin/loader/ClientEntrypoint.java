// Stand-in for the mod loader: the type of the "client" entrypoint classes fabric.mod.json names.
package standin.loader;

public interface ClientEntrypoint {

    void initClient();
}
