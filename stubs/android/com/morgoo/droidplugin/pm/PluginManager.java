package com.morgoo.droidplugin.pm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.morgoo.droidplugin.PluginHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DroidPlugin's PluginManager: it records the packages installed through it. A package
 * is the archive's own package name where Android can read the file, else the file's first line.
 * installPackage answers 1 when installed, -1 when the file is missing or the host never handed
 * PluginHelper a context.
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();
    private final List<PackageInfo> installed = new ArrayList<PackageInfo>();

    public static PluginManager getInstance() {
        return instance;
    }

    public List<PackageInfo> getInstalledPackages(int flags) {
        return new ArrayList<PackageInfo>(installed);
    }

    public int installPackage(String path, int flags) {
        File file = new File(path);
        if (PluginHelper.getInstance().getContext() == null || !file.isFile()) {
            return -1;
        }
        PackageManager pm = PluginHelper.getInstance().getContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            info = new PackageInfo();
            try {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(file));
                info.packageName = in.readLine();
                in.close();
            } catch (java.io.IOException e) {
                return -1;
            }
        }
        installed.add(info);
        return 1;
    }
}
