package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.gui.PinnedServerList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_4267;
import net.minecraft.class_500;
import net.minecraft.class_641;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires {@link PinnedServerList} into the vanilla multiplayer screen: the
 * list is swapped for the pinned-aware subclass, and the pinned entry can't
 * be edited or deleted.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_500.class)
public abstract class MultiplayerPinnedMixin {

    @Shadow protected class_4267 field_3043;   // entry list widget
    @Shadow private class_641 field_3040;      // server list
    @Shadow private class_4185 field_3041;     // edit button
    @Shadow private class_4185 field_3047;     // delete button

    // Swaps the server list built in init for the pinned-aware subclass.
    @Redirect(method = "method_25426",
            at = @At(value = "NEW", target = "Lnet/minecraft/class_641;"))
    private class_641 wifi$serverList(class_310 client) {
        // Every class_641 constructed in method_25426 becomes a PinnedServerList, so the
        // instanceof checks below hold once init has run.
        return new PinnedServerList(client);
    }

    // Keep Edit/Delete disabled while the pinned entry is selected.
    @Inject(method = "method_20121", at = @At("RETURN"))
    private void wifi$lockPinnedButtons(CallbackInfo ci) {
        // Runs at RETURN, after vanilla has set the buttons' state, so this value wins; other
        // entries keep vanilla's state.
        if (wifi$pinnedSelected()) {
            this.field_3041.field_22763 = false;
            this.field_3047.field_22763 = false;
        }
    }

    // Confirmed edit/delete callbacks do nothing for the pinned entry.
    @Inject(method = {"method_20378", "method_20377"}, at = @At("HEAD"),
            cancellable = true)
    private void wifi$lockPinnedEntry(boolean confirmedAction, CallbackInfo ci) {
        // Only confirmed actions are cancelled; a false confirmedAction still reaches vanilla.
        if (confirmedAction && wifi$pinnedSelected()) {
            ci.cancel();
        }
    }

    @Unique
    private boolean wifi$pinnedSelected() {
        // False whenever the list isn't a PinnedServerList or the selection isn't a class_4270
        // entry, including a null selection.
        return this.field_3040 instanceof PinnedServerList pinned
                && this.field_3043.method_25334() instanceof class_4267.class_4270 entry
                && pinned.isPinned(entry.method_20133());
    }
}
