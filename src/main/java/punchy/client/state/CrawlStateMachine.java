package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

/**
 * Loops the crawl overlay on SWIM_HANDLER while the player crawls (swimming pose out of water)
 * and moves.
 */
public class CrawlStateMachine extends OverlayLoopStateMachine {
    public CrawlStateMachine() {
        super("crawl");
    }

    @Override
    boolean isActive(Minecraft client) {
        // Crawling in place does not loop the overlay. client.player must be non-null here.
        return PunchyConfig.enableCrawlAnimation()
            && client.player.isVisuallyCrawling()
            && isMoving(client);
    }
}
