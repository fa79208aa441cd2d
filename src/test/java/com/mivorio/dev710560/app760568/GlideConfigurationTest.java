/*
 * Checks that the manifest declares exactly one Glide module, that it is GlideConfiguration, and
 * that applying its options sets the builder's decode format to PREFER_ARGB_8888.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideTakesTheModuleFromTheManifest() {
        List<GlideModule> modules = new ManifestParser(Host.app()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(Host.app());
        modules.get(0).applyOptions(Host.app(), builder);
        // The private decodeFormat field is read by reflection, so this line depends on that field
        // name inside GlideBuilder.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
