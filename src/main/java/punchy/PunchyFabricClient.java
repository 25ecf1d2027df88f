package punchy;

import punchy.client.PunchyClient;
import standin.loader.ClientEntrypoint;

/**
 * The client entrypoint named in fabric.mod.json.
 */
public class PunchyFabricClient implements ClientEntrypoint {

    @Override
    public void initClient() {
        // All client setup lives in PunchyClient; this only forwards the loader's call.
        PunchyClient.init();
    }
}
