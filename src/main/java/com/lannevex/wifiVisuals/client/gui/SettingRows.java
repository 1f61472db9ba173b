/*
 * Draws and handles input for settings-menu rows of four kinds: on/off toggles, numeric sliders,
 * mode pickers and colour pickers. Each nested row extends SettingRow, uses its x, y and w fields
 * for position, reports its height, draws itself in render and reacts to mouse callbacks. Animated
 * values are moved toward a target through Anim.to during render, so height calls read what the
 * last frame left. Slider and colour rows set a drag state on click, which mouseDragged reads
 * until mouseReleased clears it. Mode rows choose an inline segmented strip, a dropdown list or a
 * gallery overlay, and cache the segmented choice.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.FileSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** Row widgets for each setting type. Labels are left-aligned; the control sits on the right. */
@Environment(EnvType.CLIENT)
public final class SettingRows {
    private SettingRows(){}

    /**
     * ROW is the collapsed height of every row and the vertical band used for hit tests; LABEL is
     * the font size of row labels.
     */
    static final float ROW=16f, LABEL=6.6f;

    private static void label(class_332 ctx,String text,float x,float cy,float maxW,float hover){
        // The label is cut with an ellipsis to at least 10 units of width, and full hover only
        // reaches 70% of the way from the dim colour to the bright one.
        Ui.textMid(ctx,Fonts.REGULAR,Ui.ellipsize(Fonts.REGULAR,text,LABEL,Math.max(10,maxW)),
                x,cy,LABEL,Colors.lerp(0xFFA3A2B6,0xFFF1F0F8,hover*0.7f));
    }

    /* ---------------- boolean ---------------- */
    @Environment(EnvType.CLIENT)
    public static final class Bool extends SettingRow{
        private final BoolSetting s; private final Anim knob, hover;
        /**
         * The knob animation starts at the current state, so a freshly built row does not slide on
         * its first frame.
         */
        public Bool(BoolSetting s){ super(s); this.s=s; knob=new Anim(s.on()?1:0,16); hover=new Anim(14); }
        @Override public float height(float w){return ROW;}
        @Override public void render(class_332 ctx,float mx,float my,boolean a){
            float k=knob.to(s.on()?1:0);
            float h=hover.to(a&&Ui.hover(mx,my,x,y,w,ROW)?1:0);
            // Label width w-26 leaves room for the 17-wide toggle on the right plus a gap.
            label(ctx,s.displayName(),x,y+ROW/2,w-26,h);
            // The toggle is right-aligned and vertically centred, since 4.25 is half of its 8.5
            // height.
            MenuStyle.toggle(ctx,x+w-17f,y+ROW/2-4.25f,17f,8.5f,k,h);
        }
        @Override public boolean mouseClicked(float mx,float my,int b){
            // Only the left button (0) toggles, and the click sound receives the new state.
            if(b==0 && Ui.hover(mx,my,x,y,w,ROW)){ s.toggle(); ClickGuiScreen.click(s.on()); return true; }
            return false;
        }
    }

    /* ---------------- numeric slider ---------------- */
    @Environment(EnvType.CLIENT)
    public static final class Number extends SettingRow{
        private final NumberSetting s; private final Anim fill, hover;
        private boolean dragging;
        /**
         * The fill animation starts at the current normalised value, so the bar does not sweep in
         * from zero when the row is built.
         */
        public Number(NumberSetting s){ super(s); this.s=s; fill=new Anim((float)s.normalized(),18); hover=new Anim(14); }
        @Override public float height(float w){return ROW;}
        /**
         * Slider width is 40% of the row, capped at 78. For example, w=150 gives 60 and w=250
         * gives 78.
         */
        private float sliderW(){return Math.min(78f,w*0.40f);}
        private float sliderX(){return x+w-sliderW()-3;}
        @Override public void render(class_332 ctx,float mx,float my,boolean a){
            float t=fill.to((float)s.normalized());
            float sx=sliderX(), sw=sliderW(), cy=y+ROW/2;
            // The hover zone reaches 4 units past each end of the track, so the knob still counts
            // as hovered at 0 or 1.
            boolean hv=a && Ui.hover(mx,my,sx-4,y,sw+8,ROW);
            float h=hover.to(hv||dragging?1:0);
            String val=s.format();
            float vw=Ui.width(Fonts.BOLD,val,6.0f);
            // Label room excludes the value text width and a 14-unit gap, so label and value never
            // overlap. The label uses half the hover brightness.
            label(ctx,s.displayName(),x,cy,sx-x-vw-14,hover.get()*0.5f);
            Ui.textRight(ctx,Fonts.BOLD,val,sx-7,cy,6.0f,Colors.lerp(0xFFCFCEE0,0xFFF1F0F8,h));
            Ui.rect(ctx,sx,cy-0.65f,sw,1.3f,0.65f,Colors.withAlpha(0xFFFFFF,0.13f+0.05f*h));
            // A fill this close to zero is skipped rather than drawn as a sliver of a rounded bar.
            if(t>0.002f) Ui.rect(ctx,sx,cy-0.65f,sw*t,1.3f,0.65f,Colors.withAlpha(0xE4E3F7,0.85f));
            float kx=sx+sw*t;
            Ui.shadow(ctx,kx-3,cy-3,6,6,3,4+2*h,Colors.withAlpha(0,0.50f));
            Ui.circle(ctx,kx,cy,2.9f+0.6f*h,0xFFF8F7FF);
        }
        @Override public boolean mouseClicked(float mx,float my,int b){
            // The grab zone is 5 units wider than the track on each side. Calling mouseDragged at
            // once makes a plain click jump the value to the cursor.
            if(b==0 && Ui.hover(mx,my,sliderX()-5,y,sliderW()+10,ROW)){ dragging=true; mouseDragged(mx,my,false); return true; }
            return false;
        }
        @Override public void mouseDragged(float mx,float my,boolean shift){
            if(!dragging) return;
            // Maps the cursor onto the track. With sliderX=100, width 60 and mx=130, n is 0.5;
            // positions past either end are clamped to 0 or 1.
            float n=(mx-sliderX())/sliderW();
            s.setNormalized(Math.max(0,Math.min(1,n)));
        }
        @Override public void mouseReleased(){ dragging=false; }
        @Override public boolean mouseScrolled(float mx,float my,double amount){
            if(Ui.hover(mx,my,x,y,w,ROW)){
                // Without a step, one notch moves 1% of the range (min 0 and max 50 give 0.5).
                // Math.signum means every notch moves one step, whatever the wheel magnitude.
                double st=s.step>0?s.step:(s.max-s.min)/100.0;
                s.set(s.get().doubleValue()+Math.signum(amount)*st); return true;
            }
            return false;
        }
        @Override public boolean isDragging(){return dragging;}
    }

    /* ---------------- enum / file segmented ---------------- */
    @Environment(EnvType.CLIENT)
    public static final class Mode extends SettingRow{
        private final ModeSetting s;
        private final Anim selX, selW, open;
        /**
         * first makes the initial segmented render snap the highlight into place instead of
         * animating it from offset 0.
         */
        private boolean expanded, first=true;
        // cached layout decision; recomputed when the mode count or width changes
        private int cachedCount=-1; private float cachedWidth=-1; private boolean segmentedCache;
        public Mode(ModeSetting s){ super(s); this.s=s; selX=new Anim(18); selW=new Anim(18); open=new Anim(14); }

        private static final float SEG=5.8f, ITEM=12f;

        /**
         * A segment is as wide as its bold name at size SEG plus 11 units of padding.
         */
        private float segW(int i){ return Ui.width(Fonts.BOLD,s.modeName(s.modes.get(i)),SEG)+11; }
        private float segTotal(){ float t=0; for(int i=0;i<s.modes.size();i++) t+=segW(i); return t; }
        // few short options -> true segmented toggle; everything else (files / many) -> dropdown
        private boolean segmented(){
            int n=s.modes.size();
            // Recomputed only when the mode count or row width changes; a changed label alone does
            // not refresh the cache.
            if(n!=cachedCount || w!=cachedWidth){
                cachedCount=n; cachedWidth=w;
                float lblW=Ui.width(Fonts.REGULAR,s.displayName(),LABEL);
                // Segmented needs a non-file setting with 2 to 4 modes whose strip fits beside the
                // label, with the label's reserve capped at 40% of the row. For example, w=200,
                // label 50 and total 120 give 123 <= 140, so the row is segmented.
                segmentedCache = !(s instanceof FileSetting) && n>=2 && n<=4
                        && segTotal()+3 <= w - Math.min(lblW,w*0.40f) -10;
                // With no modes left, any open dropdown is closed.
                if(n==0) expanded=false;
            }
            return segmentedCache;
        }

        private float chipW(){
            float max=0;
            for(String m:s.modes) max=Math.max(max,Ui.width(Fonts.BOLD,s.modeName(m),6.0f));
            // The chip fits the widest name plus 22, is at least 44 and is at most 56% of the row.
            // For example, a widest name of 30 gives 52.
            return Math.min(w*0.56f,Math.max(44,max+22));
        }

        @Override public float height(float w){
            if(segmented()) return ROW;
            if(OptionGallery.supports(s)) return ROW; // opens a gallery overlay instead of in-row
            // A non-finite animation value is reset to 0 so it cannot corrupt the layout height.
            float oT=open.get(); if(!Float.isFinite(oT)){ open.snap(0); oT=0; }
            // Height grows with the open fraction. For example, 4 modes fully open give 16 + 4*12
            // + 6 = 70.
            return ROW + oT*(s.modes.size()*ITEM + 6);
        }
        @Override public void render(class_332 ctx,float mx,float my,boolean a){
            float cy=y+ROW/2;
            if(segmented()){
                int n=s.modes.size();
                float totW=segTotal(), sx=x+w-totW-1.5f;
                label(ctx,s.displayName(),x,cy,sx-x-8,0);
                Ui.rect(ctx,sx-1.5f,cy-5.5f,totW+3,11,4.5f,0x0BFFFFFF);
                // sliding selection highlight (measure the selected segment)
                float off=0,curX=0,curW=0;
                // Finds the offset and width of the selected segment. If index() matches no
                // segment, both stay 0.
                for(int i=0;i<n;i++){ if(s.index()==i){curX=off;curW=segW(i);} off+=segW(i); }
                if(first){selX.snap(curX);selW.snap(curW);first=false;}
                float px=selX.to(curX), pw=selW.to(curW);
                Ui.rect(ctx,sx+px,cy-4,pw,8,3.5f,0x17FFFFFF);
                off=0;
                for(int i=0;i<n;i++){
                    float sw=segW(i);
                    boolean hv=a && Ui.hover(mx,my,sx+off,cy-5.5f,sw,11);
                    boolean cur=s.index()==i;
                    Ui.textCenter(ctx,Fonts.BOLD,s.modeName(s.modes.get(i)),sx+off+sw/2,cy,SEG,
                            cur?0xFFF1F0F8:(hv?0xFFA3A2B6:0xFF706F84));
                    off+=sw;
                }
                return;
            }
            boolean gallery=OptionGallery.supports(s);
            // Rows backed by a gallery never expand inline, even if expanded was set earlier.
            if(gallery) expanded=false;
            float oTo=open.to(expanded?1:0);
            float cw=chipW(), cx=x+w-cw;
            boolean hv=a && Ui.hover(mx,my,cx,cy-5.5f,cw,11);
            label(ctx,s.displayName(),x,cy,cx-x-8,0);
            Ui.rect(ctx,cx,cy-5.5f,cw,11,4.0f,(!hv&&!expanded)?0x0BFFFFFF:0x13FFFFFF);
            // An empty mode list shows the localised "none" text instead of calling modeName.
            String cur=s.modes.isEmpty()?Lang.get("wifi.ui.none"):s.modeName(s.get());
            Ui.textMid(ctx,Fonts.BOLD,Ui.ellipsize(Fonts.BOLD,cur,6.0f,cw-20),cx+6,cy,6.0f,0xFFF1F0F8);
            if(gallery){
                Ui.icon(ctx,"layers",cx+cw-11,cy-3.5f,7,hv?MenuStyle.windowAccent():0xFF706F84);
            }else{
                // The chevron turns by up to a quarter turn as the list opens. push and pop
                // restore the transform for later drawing.
                Ui.push(ctx); Ui.translate(ctx,cx+cw-8,cy); Ui.rotate(ctx,(float)(oTo* Math.PI/2));
                Ui.icon(ctx,"chevron_right",-3,-3,6,0xFF706F84);
                Ui.pop(ctx);
            }
            if(oTo>0.01f){
                Ui.pushAlpha(oTo);
                // List height and row spacing scale with the open fraction, so entries slide out
                // from under the chip.
                float ly=y+ROW+1, lh=s.modes.size()*ITEM*oTo+4;
                Ui.rect(ctx,x,ly,w,lh,5,0x09FFFFFF);
                Ui.stroke(ctx,x,ly,w,lh,5,1,0x09FFFFFF);
                for(int i=0;i<s.modes.size();i++){
                    String mde=s.modes.get(i);
                    float ry=ly+2+i*ITEM*oTo;
                    boolean h2=a && Ui.hover(mx,my,x,ry,w,ITEM);
                    boolean sel=s.is(mde);
                    if(h2) Ui.rect(ctx,x+2,ry,w-4,ITEM,4,0x0BFFFFFF);
                    Ui.textMid(ctx,Fonts.REGULAR,Ui.ellipsize(Fonts.REGULAR,s.modeName(mde),6.3f,w-26),x+8,ry+6,6.3f,sel?0xFFF1F0F8:0xFFA3A2B6);
                    if(sel) Ui.icon(ctx,"check",x+w-13,ry+6-3,6,MenuStyle.windowAccent());
                }
                Ui.popAlpha();
            }
        }
        @Override public boolean mouseClicked(float mx,float my,int b){
            float cy=y+ROW/2;
            if(segmented()){
                int n=s.modes.size();
                float sx=x+w-segTotal()-1.5f, off=0;
                for(int i=0;i<n;i++){
                    float sw=segW(i);
                    // Any mouse button picks the segment under the cursor; a click between
                    // segments returns false.
                    if(Ui.hover(mx,my,sx+off,cy-6,sw,12)){ s.set(s.modes.get(i)); ClickGuiScreen.click(true); return true; }
                    off+=sw;
                }
                return false;
            }
            float cw=chipW();
            boolean gallery=OptionGallery.supports(s);
            if(Ui.hover(mx,my,x+w-cw,cy-6,cw,12)){
                // Right-click cycles forward whether or not a gallery exists; other buttons open
                // the gallery or toggle the dropdown.
                if(b==1) s.cycle(1);
                else if(gallery) OptionGallery.open(s);
                else expanded=!expanded;
                ClickGuiScreen.click(true); return true;
            }
            // List hit tests use the full ITEM spacing rather than the animated spacing, so clicks
            // map to each entry's final position.
            if(expanded){
                float ly=y+ROW+1;
                for(int i=0;i<s.modes.size();i++){
                    if(Ui.hover(mx,my,x,ly+2+i*ITEM,w,ITEM)){
                        s.set(s.modes.get(i)); expanded=false; ClickGuiScreen.click(true); return true;
                    }
                }
            }
            return false;
        }
        @Override public boolean mouseScrolled(float mx,float my,double amount){
            // Only the right 60% of the row reacts to the wheel. A positive amount moves to the
            // previous mode.
            if(Ui.hover(mx,my,x+w*0.4f,y,w*0.6f,ROW)){ s.cycle(amount>0?-1:1); return true; }
            return false;
        }
    }

    /* ---------------- color picker ---------------- */
    @Environment(EnvType.CLIENT)
    public static final class Color extends SettingRow{
        private static final float PICK_H=50;
        private final ColorSetting s; private final Anim open;
        private boolean expanded; private int drag; // 1=sv pick,2=hue,3=alpha
        /**
         * HSV is kept locally, so the hue and saturation knobs hold their places even when the
         * stored colour no longer carries that hue, for example at zero saturation or value.
         */
        private float hue,sat,val;

        public Color(ColorSetting s){ super(s); this.s=s; open=new Anim(14); syncFromSetting(); }

        private void syncFromSetting(){
            float[] hsv=Colors.toHsv(s.get());
            hue=hsv[0]; sat=hsv[1]; val=hsv[2];
        }

        /**
         * The extra 90 units cover the open panel, whose toggle line ends 104 units below y.
         */
        @Override public float height(float w){return 16+open.get()*90;}

        @Override public void render(class_332 ctx,float mx,float my,boolean a){
            float oT=open.to(expanded?1:0);
            float cy=y+8; // collapsed header centre
            boolean hv=a && Ui.hover(mx,my,x,y,w,16);
            label(ctx,s.displayName(),x,cy,w-40,hv?1:0);
            // swatch
            float sx=x+w-18, sy=cy-4.5f;
            checker(ctx,sx,sy,18,9);
            Ui.rect(ctx,sx,sy,18,9,3.5f,s.color(0));
            Ui.stroke(ctx,sx,sy,18,9,3.5f,1,0x2EFFFFFF);
            if(s.followsTheme()) Ui.icon(ctx,"palette",sx-11,cy-3.5f,7,MenuStyle.windowAccentDim());
            // The panel below the header is drawn only once it is at least 1% open, and it fades
            // with the open fraction.
            if(oT<0.01f) return;
            Ui.pushAlpha(oT);
            float py=y+16+2;
            // SV square
            int pure=Colors.hsv(hue,1,1,255);
            // The knob puts saturation along x and value inverted along y. For example, sat 0.5
            // and val 0.8 on w=100 put it at x+50 and py+10.
            Ui.rect4(ctx,x,py,w,50,5,0xFFFFFFFF,pure,0xFF000000,0xFF000000);
            Ui.stroke(ctx,x,py,w,50,5,1,0x22FFFFFF);
            float kx=x+sat*w, ky=py+(1-val)*50;
            Ui.ring(ctx,kx,ky,3.4f,1.5f,0xFFFFFFFF);
            Ui.ring(ctx,kx,ky,4.8f,0.8f,0x66000000);
            // hue strip
            float hy=py+50+6;
            final int segs=6;
            for(int i=0;i<segs;i++){
                float a0=(float)i/segs,a1=(float)(i+1)/segs;
                // Six gradients join the hue sixths. The extra 0.5 width overlaps neighbours to
                // hide seams, and only the two end pieces have rounded corners.
                Ui.gradH(ctx,x+a0*w,hy,w/segs+0.5f,5, i==0||i==segs-1?2.5f:0, Colors.hsv(a0,1,1,255), Colors.hsv(a1,1,1,255));
            }
            Ui.circle(ctx,x+hue*w,hy+2.5f,3.6f,0xFFFFFFFF);
            Ui.circle(ctx,x+hue*w,hy+2.5f,2.3f,pure);
            // alpha strip
            float ay=hy+10;
            checker(ctx,x,ay,w,5);
            // The alpha strip runs from the current RGB at full transparency to the same RGB fully
            // opaque.
            int base=(s.get()|0xFF000000);
            Ui.gradH(ctx,x,ay,w,5,2.5f,base&0xFFFFFF,base);
            float kax=x+Colors.alpha(s.get())/255f*w;
            Ui.circle(ctx,kax,ay+2.5f,3.6f,0xFFFFFFFF);
            // follow theme + value readout
            float fy=ay+10;
            boolean ft=s.followsTheme();
            Ui.rect(ctx,x,fy,10,10,3,ft?MenuStyle.windowAccent():0x13FFFFFF);
            if(ft) Ui.icon(ctx,"check",x+2,fy+2,6,0xFF15151C);
            Ui.textMid(ctx,Fonts.REGULAR,Lang.get("wifi.ui.follow_theme"),x+14,fy+5,6.2f,0xFFA3A2B6);
            // The readout shows the stored colour as eight ARGB hex digits.
            Ui.textRight(ctx,Fonts.BOLD,String.format("#%08X",s.get()),x+w,fy+5,5.8f,0xFF706F84);
            Ui.popAlpha();
        }

        private static void checker(class_332 ctx,float x,float y,float w,float h){
            Ui.rect(ctx,x,y,w,h,Math.min(3.5f,h/2),0xFF2A2A33);
            // Cells are 3 units wide and alternate between the top and bottom halves to form a
            // checker pattern.
            int cols=(int)(w/3);
            for(int i=0;i<cols;i++){
                if((i%2)==0) Ui.rect(ctx,x+i*3,y,3,h/2,0,0x22FFFFFF);
                else Ui.rect(ctx,x+i*3,y+h/2,3,h/2,0,0x22FFFFFF);
            }
        }

        @Override public boolean mouseClicked(float mx,float my,int b){
            if(Ui.hover(mx,my,x,y,w,16)){
                // Right-click on the header resets the colour and reloads HSV so the knobs match
                // it.
                if(b==1){ s.reset(); syncFromSetting(); }
                else { expanded=!expanded; if(expanded) syncFromSetting(); }
                ClickGuiScreen.click(true); return true;
            }
            if(!expanded) return false;
            // These offsets must match the layout in render, or clicks would land on the wrong
            // control.
            float py=y+16+2, hy=py+50+6, ay=hy+10, fy=ay+10;
            if(Ui.hover(mx,my,x,py,w,50)) drag=1;
            else if(Ui.hover(mx,my,x-3,hy-2,w+6,9)) drag=2;
            else if(Ui.hover(mx,my,x-3,ay-2,w+6,9)) drag=3;
            else if(Ui.hover(mx,my,x,fy,90,10)){ s.setFollowTheme(!s.followsTheme()); ClickGuiScreen.click(s.followsTheme()); return true; }
            else return false;
            // Applying the drag at once makes a plain click set the value under the cursor.
            mouseDragged(mx,my,false); return true;
        }

        @Override public void mouseDragged(float mx,float my,boolean shift){
            if(drag==0) return;
            float py=y+16+2;
            // t is the cursor's clamped horizontal fraction; the picker square, hue strip and
            // alpha strip all use it.
            float t=Math.max(0,Math.min(1,(mx-x)/w));
            // The current alpha is kept unless the alpha strip is being dragged.
            int a=Colors.alpha(s.get());
            if(drag==1){
                sat=t; val=1-Math.max(0,Math.min(1,(my-py)/50));
            }else if(drag==2){
                // Hue is capped just under 1 because hue 1 names the same red as hue 0.
                hue=Math.min(0.999f,t);
            }else{
                a=Math.round(t*255);
            }
            // The setting is rebuilt from the local HSV at full opacity, and then the chosen alpha
            // replaces it.
            s.set(Colors.withAlpha(Colors.hsv(hue,sat,val,255),a));
            if(s.followsTheme()) s.setFollowTheme(false); // touching a knob overrides theme sync
        }
        /**
         * Clearing drag ends every knob drag at once.
         */
        @Override public void mouseReleased(){drag=0;}
        @Override public boolean isDragging(){return drag!=0;}
    }
}
