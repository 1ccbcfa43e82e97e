package de.rennotro.cs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;

import org.w3c.dom.Element;

/**
 * Channel strip for a ControlSurface. In MIDI mode the fader and toggles send values directly;
 * otherwise they write to the surface state.
 */
public class MixerChannel extends ControlSurfaceChannel
{
    /**
     * Bitmask for selected channels in MIDI mode
     */
    private int selectedChannels;
    /**
     * Last fader value, used to derive the encoder direction
     */
    private int lastFaderValue;

    /**
     * Constructs a single channel strip usable in ControlSurface.
     *
     * @param context Context
     */
    public MixerChannel(Context context){
        super(context);
    }


    /**
     * Button states received from ControlSurface.
     *
     * @param state Button flags
     * @param id Button value
     */
    @Override
    protected void setButtonPressed(int state, int id) {


        // Bits 0x08 or 0x20 take precedence over everything else. After that only the first of
        // solo (2), mute (4) and arm (1) applies. In MIDI mode the only thing updated is the
        // selected channel.
        if((state & 0x28) != 0) {
            if(!active) {
                upperTextView.setSelected(id>0);
                lowerTextView.setSelected(id>0);
            }
            // Only a positive id marks this channel as selected; a zero id never clears it.
            if(id > 0) ObjectTunnel.selectedChannel = lastValue;
            if(!active && editButton != null)editButton.applyState(id, -1);
        }else
            if((state & 2) != 0) {
                if(!active) soloButton.applyState(id, -1);
            }else if((state & 4) != 0){
                if(!active) muteButton.applyState(id, -1);
            }else if((state & 1) != 0) {
                if(!active)armButton.applyState(id, -1);
            }

    }

    protected int getChannel() {return lastValue;}

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Views are looked up again only when the layout changed or the slider has not been found
        // yet.
        if(!changed && fader != null)return;
        soloButton = (ImageButton)findViewById(ViewIds.ch_solo);
        muteButton = (ImageButton)findViewById(ViewIds.ch_mute);
        fader = (Fader)findViewById(ViewIds.ch_slider);
        // The master strip's slider gets id 2457 in attach(), so it can no longer be found under
        // ViewIds.ch_slider.
        if(fader == null) fader = (Fader)findViewById(2457);
    }

    /**
     * Sets the channel index.
     *
     * @param ch
     */
    protected void setChannel(int ch) {lastValue = ch;}


    /**
     * Activates the channel in the given MIDI mode and sets the fader orientation.
     *
     * @param val MIDI mode (negative values are treated as 0)
     */
    protected void setMIDIMode(int val) {
        // The clamped value activates the channel; the fader then shows the flip state.
        int clamped = val < 0 ? 0 : val;
        try {
            super.setChannelActive(clamped, true);
            fader.setFlipped(armed);
        }catch(Exception e) {e.printStackTrace();}
    }


    /**
     * Constructs a single channel strip usable in ControlSurface.
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public MixerChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void attach(final ControlSurface acs, final MIDISubActivity act, int ch) {
        super.bindToSurface(acs, ch);
        surface = acs;
        listener = surface.keyboardSurface;
        lastValue = ch;

        if(fader == null) fader = (Fader)findViewById(ViewIds.ch_slider);
        // Channel 8 is the master strip (labelled below). onLayout looks its slider up by this id.
        if(lastValue == 8) fader.setId(2457);
        fader.setShowLiveInput(false);
        // Without a surface state the fader range is 0..1024.
        fader.setMaximum((listener == null)? 1024 : listener.getMaxChannel());
        fader.setValue(ObjectTunnel.getChannelValue(lastValue, false));
        fader.setChangeListener(new ChangeListener() {
            @Override
            public void onValueChanged(int val) {
                try {
                    if(surface.calibrating) {
                        // The calibration scale is the fader fraction, e.g. 512 of 1024 gives 0.5.
                        // The value is still sent afterwards.
                        surface.setScale((float)val/(float)fader.getMaximum());
                    }
                    if(active) {
                        if (!armed) {
                            sendValue(6, val);
                        } else {
                            // maxLevels[0] of 2 or less is handled as an encoder. It sends
                            // direction 1 when the fader rose since the last call and 0 otherwise.
                            // lastFaderValue is only tracked on this path.
                            if (maxLevels[0] <= 2) {    // if has encoder
                                sendValue(0, mapEncoderValue(maxLevels[0], (val <= lastFaderValue) ? 0 : 1));
                                lastFaderValue = val;
                            } else {
                                // Rescales to 0..maxLevels[0] with truncation, e.g. 512 of 1024
                                // with a level of 127 gives 63.
                                sendValue(0, (int) ((float) val / fader.getMaximum() * maxLevels[0]));
                            }
                        }

                    } else {
                        listener.setPairCommand(lastValue, val);
                        if (lastValue==8 && !armed) ObjectTunnel.setEncoderValue(8, val, false);
                        // A flipped strip also shows the value on the encoder ring unless mapper flag
                        // 256 is set.
                        if (armed && !handler.isHandled(256)) encoder.setLevel(1, val, false);
                    }
                } catch(Exception e) {};
            }



            @Override
            public void onTouchStateChanged(boolean state, int id) {
                try {
                    act.setChannelState(lastValue, state, id);
                    // Toggle ids with bit 2 stop after the activity is notified and leave
                    // selection untouched.
                    if((id & 2) != 0) return;
                    faderDown = state;
                    if(active) {
                        if(offset == 1) {
                            if(!state) selectedChannels |= (1<<lastValue); else selectedChannels &= (~(1<<lastValue));
                            if((selectedChannels & (1<<lastValue)) == 0) selectedChannels |= (1<<lastValue); else selectedChannels &= (~(1<<lastValue));
                            // Sends to index 1 when flipped, else index 5. The value is taken from
                            // messageTemplates when the channel bit is set, otherwise 0.
                            sendValue((armed)? 1 : 5, ((selectedChannels & (1<<lastValue)) != 0)?(int)messageTemplates[(armed ? 1 : 5)][0][2]:0);
                            int col = ((selectedChannels & (1<<lastValue)) != 0)? ObjectTunnel.getColors()[9]: ObjectTunnel.getColors()[6];
                            upperTextView.setSelected((selectedChannels & (1<<lastValue)) != 0);
                            lowerTextView.setSelected((selectedChannels & (1<<lastValue)) != 0);
                        }
                        return;
                    }
                    // Past this point the master strip only records selection.
                    if(lastValue==8) return;

                    // Bit 0x100 tells the holder the toggle came from mode 1.
                    int id_ = (offset == 1)?(id|0x100):id;
                    if(handler.handleFaderTouch(lastValue, state, id_)) return;
                    // A mode 1 press pulses channel state 8. The 20 ms sleep blocks the calling
                    // thread.
                    if((offset == 1) && state) {
                        listener.setChannelState(lastValue, 8, 1);
                        try {
                            Thread.currentThread().sleep(20);
                        } catch(Exception e) {}
                        listener.setChannelState(lastValue, 8, 0);
                    }
                    listener.setChannelState(lastValue, 32, (state)?1:0);
                } catch(NullPointerException npe) {}
            }

            @Override
            public void onEvent(int type, int val) {
                if(type == 64){
                    act.selectBank(val);
                }else {
                    // Channels 7 and 8 ignore every event except type 64.
                    if (lastValue > 6) return;
                    if (type == 16) {
                        if (offset == 2) {
                            if (!active) {
                                if (handler.handleCode(lastValue, type, offset)) return;
                                listener.setChannelState(lastValue, 8, 1);
                                try {
                                    Thread.currentThread().sleep(20);
                                } catch (Exception e) {
                                }
                                listener.setChannelState(lastValue, 8, 0);
                            } else if(active) {
                                if((selectedChannels & (1<<lastValue)) == 0) selectedChannels |= (1<<lastValue); else selectedChannels &= (~(1<<lastValue));
                                // Unlike onTouchStateChanged, the value sent here comes from maxLevels, not
                                // messageTemplates.
                                sendValue((armed)? 1 : 5, ((selectedChannels & (1<<lastValue)) != 0)? maxLevels[(armed? 1 : 5)]:0);
                                int col = ((selectedChannels & (1<<lastValue)) != 0)? ObjectTunnel.getColors()[9]: ObjectTunnel.getColors()[6];
                                upperTextView.setSelected((selectedChannels & (1<<lastValue)) != 0);
                                lowerTextView.setSelected((selectedChannels & (1<<lastValue)) != 0);
                            }
                        }
                    }
                }

            }
        });

        // Solo and mute must exist. Select and arm are optional, and if select is missing, arm is
        // skipped too.
        if(soloButton == null)soloButton = (ImageButton)findViewById(ViewIds.ch_solo);
        soloButton.setControlListener(this);
        soloButton.setParentID(lastValue);
        if(muteButton == null)muteButton = (ImageButton)findViewById(ViewIds.ch_mute);
        muteButton.setControlListener(this);
        muteButton.setParentID(lastValue);
        try {
            if(editButton == null)editButton = (ImageButton)findViewById(ViewIds.ch_select);
            editButton.setControlListener(this);
            editButton.setParentID(lastValue);
            if(armButton == null)armButton = (ImageButton)findViewById(ViewIds.ch_arm);
            armButton.setControlListener(this);
            armButton.setParentID(lastValue);
        }catch(Exception e){}
        levelMeter = (LevelMeter)findViewById(ViewIds.ch_levelmeter);
        upperTextView = (TextView)findViewById(ViewIds.ch_text_upper);
        lowerTextView = (TextView)findViewById(ViewIds.ch_text_lower);
        // Channels 0..7 are labelled 1-based, e.g. 0 gives "Ch.1". INVISIBLE hides the master's
        // solo and mute while keeping their space.
        if(lastValue < 8) lowerTextView.setText("Ch." + (lastValue+1));
        else {
            lowerTextView.setText(" Master");
            soloButton.setVisibility(View.INVISIBLE);
            muteButton.setVisibility(View.INVISIBLE);
        }

        // Order is arm, solo, mute, select; entries may be null when a lookup failed.
        buttons = new Button[]{armButton, soloButton, muteButton, editButton};

        try {
            spreaderTextView = (TextView)findViewById(ViewIds.ch_text_spreader);
            spreaderTextView.setTextColor(0xFF080808);
        } catch(NullPointerException npe) {}
    }


    /**
     * Mixer specific view flags.
     *
     * @param type Flag type
     * @param state Flag state
     */
    @Override
    public void setModeFlag(int type, boolean state) {
        switch(type) {
            case 317 :
                // The controls are stored into the MIDI node before the flip changes and the node is set again, so it is
                // rebound under the new orientation.
                if(active) {
                    if(midiNode != null) refreshControls();
                    armed = state;
                    fader.setFlipped(armed);
                    if(midiNode != null) setMIDINode((Element)midiNode);
                } else super.setModeFlag(type, state);
                break;
            case 4096 :
                // 8 and 0 are View.GONE and View.VISIBLE. A true state shows arm, select and
                // mc_ae, and hides solo, mute and mc_sm.
                findViewById(ViewIds.mc_sm).setVisibility((state)?8:0);
                soloButton.setVisibility(((state)?8:0));
                muteButton.setVisibility((state)?8:0);
                armButton.setVisibility((state)?0:8);
                editButton.setVisibility((state)?0:8);
                findViewById(ViewIds.mc_ae).setVisibility((state)?0:8);
                break;
        }

    }

    /**
     * Apply font and size settings.
     *
     * @param df Default font
     * @param ds Default size
     * @param dc Default color, resets the selection state
     * @param strc Color for spreader
     */
    protected void applyTextStyle(Typeface df, int ds, int dc, int strc) {
        try {
            // textSpreader must exist. If it does not, the exception is caught and all later steps
            // are skipped.
            if(df != null) {
                upperTextView.setTypeface(df);
                lowerTextView.setTypeface(df);
                spreaderTextView.setTypeface(df);
            }
            // dc is only compared with -1; any other value clears the selection highlight.
            if(dc != -1) {upperTextView.setSelected(false);lowerTextView.setSelected(false);}
            // -1 keeps the current size.
            if(ds != -1) {
                upperTextView.setTextSize((float)ds);
                lowerTextView.setTextSize((float)ds);
                spreaderTextView.setTextSize((float)ds);
                defaultTextSize = (float)ds;
                meterTextSize = fitTextSize(lowerTextView, "1234567", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a4");
            }
        } catch(Exception e) {e.printStackTrace();}
    }



}
