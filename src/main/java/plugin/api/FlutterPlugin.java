/*
 * Defines the contract a plugin implements to be attached to and detached from an engine, each
 * time receiving a FlutterPluginBinding. The binding is an immutable bundle of the application
 * context, the engine, its binary messenger, texture and platform view registries, Flutter assets
 * and an asset key resolver. AssetKeyResolver is the nested contract that turns asset and package
 * names into lookup keys.
 */
package plugin.api;

import android.content.Context;

import io.flutter.embedding.engine.FlutterAssets;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin
{
        /**
         * Receives a binding whose fields give the plugin everything it needs to register channels
         * and views.
         */
        public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding);

        /**
         * Receives a binding so the plugin can release what it registered through it.
         */
        public void onDetachedFromEngine(FlutterPluginBinding binding);

        public static class FlutterPluginBinding
        {
                public final Context applicationContext;
                public final FlutterEngine flutterEngine;
                public final BinaryMessenger binaryMessenger;
                /**
                 * Stored under a different name than the constructor parameter assetKeyResolver,
                 * and read through getAssetResolver.
                 */
                public final AssetKeyResolver assetResolver;
                public final PlatformViewRegistry platformViewRegistry;
                /**
                 * No getter exists for this field, so callers read it directly.
                 */
                public final FlutterAssets flutterAssets;
                public final TextureRegistry textureRegistry;

                /**
                 * The parameters are not in field order: textureRegistry comes before platformViewRegistry and
                 * assetKeyResolver, so callers must pass them in this order. Nulls are stored as
                 * given.
                 */
                public FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine, BinaryMessenger binaryMessenger, TextureRegistry textureRegistry, PlatformViewRegistry platformViewRegistry, AssetKeyResolver assetKeyResolver,
                FlutterAssets flutterAssets) {
                        this.applicationContext = applicationContext;
                        this.flutterEngine = flutterEngine;
                        this.binaryMessenger = binaryMessenger;
                        this.textureRegistry = textureRegistry;
                        this.platformViewRegistry = platformViewRegistry;
                        this.assetResolver = assetKeyResolver;
                        this.flutterAssets = flutterAssets;
                        }

                /**
                 * Each getter returns its final field unchanged, including null if null was passed
                 * in.
                 */
                public Context getApplicationContext() {
                        return this.applicationContext;
                }

                public BinaryMessenger getBinaryMessenger() {
                        return this.binaryMessenger;
                }

                public AssetKeyResolver getAssetResolver() {
                        return this.assetResolver;
                }

                public FlutterEngine getFlutterEngine() {
                        return this.flutterEngine;
                }

                public PlatformViewRegistry getPlatformViewRegistry() {
                        return this.platformViewRegistry;
                }

                public TextureRegistry getTextureRegistry() {
                        return this.textureRegistry;
                }
                
        }

        /**
         * Maps asset file names and package names to the keys used to look up bundled assets.
         */
        public interface AssetKeyResolver {
                public String getAssetKey(String assetFileName);
                public String getAssetPackageKey(String packageName);
                /**
                 * Takes the asset name first and the package name second.
                 */
                public String getPackageAssetKey(String assetName,String packageName);
        }
}
