// Stand-in for the mod loader: the Java agent that applies the mixin configs of fabric.mod.json with the Mixin library.
package standin.loader.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import standin.loader.ModFiles;

public final class MixinAgent {

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        for (ModFiles.ModFile mod : ModFiles.all()) {
            for (String config : mod.mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        // This goes straight to DEFAULT, while Fabric's launcher steps through INIT first.
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = AgentMixinService.transformer();
        ClassLoader platform = ClassLoader.getPlatformClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || loader == platform || className == null) {
                    return null;
                }
                String name = className.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    System.err.println("[loader] mixin transformation of " + name + " failed:");
                    t.printStackTrace();
                    // Here a failed transformation is printed and the class loads unchanged, while
                    // under Fabric the error propagates and the class fails to load.
                    return null;
                }
            }
        });
    }
}
