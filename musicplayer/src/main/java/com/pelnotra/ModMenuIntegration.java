/*
 * Gives Mod Menu a config screen factory that ignores the parent screen and opens a new
 * MusicPlayerScreen, on the client only.
 */
package com.pelnotra;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new MusicPlayerScreen();
    }
}
