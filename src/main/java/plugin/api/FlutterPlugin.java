package plugin.api;

import android.content.Context;

import io.flutter.plugin.platform.k_2;
import io.flutter.view.TextureRegistry;

import messaging.Messenger;

/**
 * Plugins receive the same binding when they are attached to an engine and again when they are
 * detached from it.
 */
public interface FlutterPlugin
{
        public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding);

        public void onDetachedFromEngine(FlutterPluginBinding binding);

        /**
         * Holds the engine services given to a plugin. Every field is final and is set only in the
         * constructor, so a binding never changes after it is built.
         */
        public static class FlutterPluginBinding
        {
                public final Context applicationContext;
                public final io.flutter.embedding.engine.a_2 flutterEngine;
                public final Messenger binaryMessenger;
                public final AssetKeyResolver assetResolver;
                public final k_2 platformViewRegistry;
                public final io.flutter.embedding.engine.b_2 flutterAssets;
                public final TextureRegistry textureRegistry;

                /**
                 * The parameters are not in field order: textureRegistry comes before k2 and
                 * assetKeyResolver, so callers must pass them in this order. Nulls are stored as
                 * given.
                 */
                public FlutterPluginBinding(Context applicationContext, io.flutter.embedding.engine.a_2 flutterEngine, Messenger binaryMessenger, TextureRegistry textureRegistry, k_2 k2, AssetKeyResolver assetKeyResolver,
                io.flutter.embedding.engine.b_2 flutterAssets) {
                        this.applicationContext = applicationContext;
                        this.flutterEngine = flutterEngine;
                        this.binaryMessenger = binaryMessenger;
                        this.textureRegistry = textureRegistry;
                        this.platformViewRegistry = k2;
                        this.assetResolver = assetKeyResolver;
                        this.flutterAssets = flutterAssets;
                        }

                public Context getApplicationContext() {
                        return this.applicationContext;
                }

                public Messenger getBinaryMessenger() {
                        return this.binaryMessenger;
                }

                public AssetKeyResolver getAssetResolver() {
                        return this.assetResolver;
                }

                public io.flutter.embedding.engine.a_2 getFlutterEngine() {
                        return this.flutterEngine;
                }

                public k_2 getPlatformViewRegistry() {
                        return this.platformViewRegistry;
                }

                public TextureRegistry getTextureRegistry() {
                        return this.textureRegistry;
                }
                
        }

        /**
         * Turns asset names into lookup keys. The package variants combine a name with a package.
         */
        public interface AssetKeyResolver {
                public String getAssetKey(String assetFileName);
                public String getAssetPackageKey(String packageName);
                public String getPackageAssetKey(String assetName,String packageName);
        }
}
