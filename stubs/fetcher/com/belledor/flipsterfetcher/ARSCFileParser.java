/*
 * Stand-in for the separate fetcher app's resource table parser (package com.belledor.flipsterfetcher),
 * which AndroidPackage loads through that app's class loader. Only the members AndroidPackage calls;
 * the APK's resources.arsc is read for real by the apk-parser library.
 */
package com.belledor.flipsterfetcher;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.parser.ResourceTableParser;
import net.dongliu.apk.parser.struct.ResourceValue;
import net.dongliu.apk.parser.struct.resource.ResourceEntry;
import net.dongliu.apk.parser.struct.resource.ResourcePackage;
import net.dongliu.apk.parser.struct.resource.ResourceTable;
import net.dongliu.apk.parser.struct.resource.Type;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ARSCFileParser {

    private final List<ResPackage> packages = new ArrayList<>();

    public void parse(String apkPath) throws IOException {
        try (ApkFile apk = new ApkFile(apkPath)) {
            ResourceTableParser parser = new ResourceTableParser(ByteBuffer.wrap(apk.getFileData("resources.arsc")));
            parser.parse();
            ResourceTable table = parser.getResourceTable();
            for (int id = 1; id < 256; id++) {
                ResourcePackage pkg = table.getPackage((short) id);
                if (pkg != null) {
                    packages.add(new ResPackage(pkg, table));
                }
            }
        }
    }

    public List<ResPackage> getPackages() {
        return packages;
    }

    public static class ResPackage {
        private final List<ResType> types = new ArrayList<>();

        ResPackage(ResourcePackage pkg, ResourceTable table) {
            for (List<Type> configs : pkg.getTypesMap().values()) {
                types.add(new ResType(configs, table));
            }
        }

        public List<ResType> getDeclaredTypes() {
            return types;
        }
    }

    /** One resource type, with the entries of all its configurations. */
    public static class ResType {
        private final String name;
        private final ArrayList<Object> resources = new ArrayList<>();

        ResType(List<Type> configs, ResourceTable table) {
            name = configs.get(0).getName();
            for (Type config : configs) {
                for (int i = 0; i < config.getOffsets().length; i++) {
                    ResourceEntry entry = config.getResourceEntry(i);
                    ResourceValue value = entry == null ? null : entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    String kind = value.getClass().getSimpleName();
                    if (kind.equals("RGBResourceValue")) {
                        resources.add(new ColorResource(entry.getKey(), rawValue(value)));
                    } else if (kind.equals("StringResourceValue")) {
                        resources.add(new StringResource(entry.getKey(), value.toStringValue(table, Locale.ROOT)));
                    }
                }
            }
        }

        public String getTypeName() {
            return name;
        }

        public ArrayList<Object> getAllResources() {
            return resources;
        }
    }

    public static class StringResource {
        private final String name, value;

        StringResource(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getResourceName() {
            return name;
        }

        /** The file path of a drawable or mipmap, such as res/drawable/icon.png. */
        public String getValue() {
            return value;
        }
    }

    public static class ColorResource {
        private final String name;
        private final int argb;

        ColorResource(String name, int argb) {
            this.name = name;
            this.argb = argb;
        }

        public String getResourceName() {
            return name;
        }

        /** The colour as an ARGB int. */
        public int getA() {
            return argb;
        }
    }

    /** The 32-bit data of a colour value, which apk-parser prints without its leading zeros. */
    private static int rawValue(ResourceValue value) {
        try {
            Field data = ResourceValue.class.getDeclaredField("value");
            data.setAccessible(true);
            return data.getInt(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
