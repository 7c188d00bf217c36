/*
 * Contract for adding plugins and looking one up by a Class key.
 */
package plugin.api;

public interface PluginRegistry
{
        void addPlugin(FlutterPlugin plugin);
        FlutterPlugin findPlugin(Class key);
}
