/*
 * Loads classes from its own dex before asking the parent, and on construction publishes itself,
 * the resource directory, the data path and an optional resource archive through static fields.
 * Each new instance overwrites these statics, so they reflect the most recently built loader.
 */
package app.loader;

import dalvik.system.DexClassLoader;

import java.io.File;

import archive.ResourceArchive;

public class ResourceClassLoader extends DexClassLoader
{
        public static ResourceClassLoader instance;
        public static ResourceArchive resourceArchive;
        public static File resourceDir;
        public static String dataPath;
        public ResourceClassLoader(String dexPath, String optimizedDirectory, ClassLoader parent, File appPath)
        {
                super(dexPath, optimizedDirectory,null, parent);
                // The super constructor has already run by this point, so a null appPath fails
                // only after the dex loader is set up.
                if (appPath == null) throw new NullPointerException("App path is null");
                // A child path with a leading slash still resolves under appPath, giving
                // appPath/res.
                resourceDir = new File(appPath,"/res");
                instance = this;
                computeDataPath(appPath);

                File resourceArchiveFile = new File(appPath,"/res.jar");
                // The field stays null when res.jar is absent, so readers of resourceArchive must
                // check for null.
                resourceArchive = resourceArchiveFile.exists() ?
                                  new ResourceArchive(resourceArchiveFile) : 
                                  null;
        }

        // The data directory sits next to the app directory's parent: <grandparent>/data/<app name>
        public static void computeDataPath(File appPath)
        {
                dataPath = appPath.getParentFile().getParent()+"/data/"+appPath.getName();
        }
       
        // Child-first lookup: try this loader's own dex before delegating to the parent.
        @Override
        public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
                Class cls=findLoadedClass(name);
                // Returning an already defined class avoids defining the same name twice in this
                // loader.
                if (cls!=null) return cls;
                try {
                        cls = findClass(name);
                        if (resolve) resolveClass(cls);
                        return cls;

                } catch (ClassNotFoundException e) {
                     
                        // Only a ClassNotFoundException from the local dex falls through to normal
                        // parent delegation.
                        return super.loadClass(name, resolve);
                }
                
        }
}
