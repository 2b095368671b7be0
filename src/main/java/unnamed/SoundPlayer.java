/*
 * Plays sounds through JSR-135 players, one per record of Utils.soundTable, where each record
 * takes 11 ints. Slot 0 holds status: startPlayer sets 0 (playing), stopPlayer sets 1, and
 * pauseAll sets 3 so that resumeAll can find those sounds. Slot 1 holds flags: bit 0x2 keeps a
 * stopped player cached, bit 0x10 marks a sound whose volume is reapplied, and -1 blocks creation.
 * Slot 2 selects the MIME type, slot 7 names the volume option (-1 for none), and slot 9 tells
 * refreshPlayers whether to drop or load the player. preparePlayer must create a player before
 * startPlayer can play it, and playerUpdate reports END_OF_MEDIA back by index.
 */
package unnamed;

import hg.HG;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Sound playback using the JSR-135 API. */
public class SoundPlayer implements PlayerListener {
    /**
     * Static and assigned by the constructor, so every instance shares the same table and players.
     */
    private static int[] soundData = null;
    private static Player[] players = null;

    public SoundPlayer() {
        // Share the sound table
    	// Allocate players
        SoundPlayer.soundData = Utils.soundTable;
        // One player slot per 11-int record: a 44-int table gives 4 slots.
        SoundPlayer.players = new Player[SoundPlayer.soundData.length / 0xb];
    }

    public final void stopPlayer(int index) {
        try {
            // Sound 3 uses ints 33 to 43 of the table.
            int offset = index * 0xb;
            int cacheMode = soundData[offset + 0x1];
            Player player = players[index];
            // Marks the sound stopped before any checks, so even a missing or closed player is
            // recorded as stopped.
            soundData[offset + 0x0] = 0x1;
            // A closed player cannot start again, so it is dropped.
            if (player == null || player.getState() == Player.CLOSED) {
                players[index] = null;
                return;
            }
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // With bit 0x2 set, the stopped player stays allocated for a later start. Otherwise
            // the listener is removed first so no further events reach it, then the player is
            // released: deallocate takes PREFETCHED down to REALIZED, and close then discards it.
            if ((cacheMode & 0x2) != 0x0) {
                // Keep the player cached
            } else {
                try {
                    player.removePlayerListener(this);
                    
                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }
                    if (player.getState() == Player.REALIZED
                        || player.getState() == Player.UNREALIZED) {
                        player.close();
                    }
                    players[index] = null;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final void preparePlayer(int index) {
        try {
            int offset = index * 0xb;
            int cacheMode = soundData[offset + 0x1];
            Player player;
            // A player is built only for an empty slot and only when the flags value is not -1.
            if ((player = players[index]) == null && cacheMode != 0xffffffff) {
                // Create the player with an explicit MIME type
            	
            	String mimeType = null;
                // Any format code not listed leaves mimeType null.
                switch (SoundPlayer.soundData[offset + 0x2]) {
                    case 1:
                        mimeType = "audio/midi";
                        break;
                    case 4:
                        mimeType = "audio/mmf";
                        break;
                    case 6:
                        mimeType = "audio/wav";
                        break;
                    case 7:
                        mimeType = "audio/mpeg";
                        break;
                    case 2:
                        mimeType = "audio/amr";
                        break;
                    case 8:
                        mimeType = "audio/amr-wb";
                        break;
                }
                // The player is stored before preparing it, so a failed realize or prefetch still
                // leaves it in its slot. Each step has its own try so that one failure does not
                // skip the later steps. Loop count 1 plays the sound once.
                players[index] = player = Manager.createPlayer(
                        Utils.getSoundUrl(index), mimeType);
                
                // Realize and prefetch
                try {
                    player.realize();
                } catch (Throwable ignored) { }
                
                try {
                    player.prefetch();
                } catch (Throwable ignored) { }
                
                try {
                    player.setLoopCount(1);
                } catch (Throwable ignored) { }
                
                player.addPlayerListener(this);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void startPlayer(int index) {    
        try {
            Player player;
            // Check availability
            if ((player = players[index]) == null) {
                return;
            }
            // Without a prepared player the call returns silently and the status stays unchanged.
            int state = player.getState();
            try {
                // Skip if already prefetched, started or closed
                if (state != Player.PREFETCHED && state != Player.CLOSED
                    && state != Player.STARTED) {
                    // Player might not be prefetched
                    preparePlayer(index);
                }
            } catch (Throwable t) {
            }
            // Reset to beginning of the sound
            try {
                // Rewinds so a repeated start plays from the beginning.
                player.setMediaTime(0L);
            } catch (Throwable ignored) { }
            
            VolumeControl volumeControl = null;
            try {
                int offset = index * 0xb;
                // Sets the volume from the option index in slot 7. This is skipped when the slot
                // is -1 or the player is closed or unrealized. A failure here does not prevent the
                // start below.
                if (soundData[offset + 0x7] != 0xffffffff && players[index].getState() != Player.CLOSED
                    && players[index].getState() != Player.UNREALIZED) {
                    volumeControl = (VolumeControl)player.getControl("VolumeControl");
                    
                    volumeControl.setLevel(HG.getOption(soundData[offset + 0x7]));
                }
            } catch (Throwable t) {
            }
            player.start();
            // The sound is marked playing only after start returns; if start throws, the status
            // keeps its old value.
            soundData[index * 0xb + 0x0] = 0x0;
        } catch (Throwable t) {
        }
    }

    public final void pauseAll() {
        // Check each channel for activity
        for (int i = 0; i < Utils.soundCount; i++) {
            // Only playing sounds are paused and marked 3, so resumeAll restarts exactly those.
            if (soundData[i * 0xb + 0x0] == 0x0) {
                Utils.pauseSound(i);
                // Mark resumable
                soundData[i * 0xb + 0x0] = 0x3;
            }
        }
}

    public final void resumeAll() {
        // Check each channel for activity
        for (int i = 0; i < Utils.soundCount; i++) {
            // Resume paused sounds
            if (soundData[i * 0xb + 0x0] == 0x3) {
                Utils.resumeSound(i);
            }
        }
    }

	public void playerUpdate(Player p, String event, Object eventData) {
        try {
            int ID = -1;
            // Finds the slot by player identity; events from players not in the table are ignored.
            for (int i = 0; i < Utils.soundCount; i++) {
                if (players[i] == p) {
                    ID = i;
                    break;
                }
            }
            if (ID != -1) {
                // Only end-of-media is forwarded; other events such as stop or close are dropped.
                if (event.equals(PlayerListener.END_OF_MEDIA)) {
                    Utils.onSoundEnded(ID);
                }
            }
        } catch (Throwable ignored) {
            new StringBuffer().append("JSR135Sound.playerUpdate(?, ")
                   .append(event).append(", ").append(eventData)
                   .append(")").toString();
        }
    }

	public final void handleEvent(int event, int id) {
		VolumeControl volCtrl = null;
        int playingId = -1;

        switch (event) {
            // Event 4 reapplies the volume of the first playing sound with flag 0x10. The break
            // inside that branch ends the switch, so resumeSound(id) runs only when no such sound
            // is found.
            case 0x4:
                // Look for a playing sound with flag 0x10
                for (int i = 0x0; i < players.length; i++) {
                    if (soundData[i * 0xb + 0x0] == 0x0
                        && (soundData[i * 0xb + 0x1] & 0x10) != 0x0) {
                        playingId = i;
                        break;
                    }
                }
                if (playingId != -1) {
                    // Reapply its volume level
                    int sndIndex = playingId * 0xb;
                    if (soundData[sndIndex + 0x7] != 0xffffffff
                        && players[playingId].getState() != Player.CLOSED
                        && players[playingId].getState() != Player.UNREALIZED) {

                        volCtrl = (VolumeControl)players[playingId].getControl("VolumeControl");
                        volCtrl.setLevel(HG.getOption(
                            soundData[sndIndex + 0x7]));
                    }
                    break;
		}
                Utils.resumeSound(id);
                break;
            default:
                Utils.resumeSound(id);
                break;
}
    }

    public final void refreshPlayers() {
    	int sndIndex = 0;
        for (int i = 0x0; i < players.length; i++) {
            sndIndex = i * 0xb;
            // A slot-9 value of 0 closes and drops the player, and 1 prepares it if absent; other
            // values leave the slot unchanged.
            if (soundData[sndIndex + 0x9] == 0x0) {
                // Discard cache
                if (players[i] != null) {
                    players[i].close();
                }
                players[i] = null;
            } else if (soundData[sndIndex + 0x9] == 0x1) {
                // Reload
                if (players[i] == null) {
                    preparePlayer(i);
                }
            }
    		// Progress runs from 66 upward in integer steps. With 4 players it reports 66, 74, 83
    		// and 91.
    		HG.setLoadProgress(66 + i * 34 / players.length);
    	}
	}

    public final void restoreVolume() {
        // A positive option 4 keeps sounds playing and reapplies the volume of the first playing
        // sound with flag 0x10; zero or less stops every sound.
        if (HG.getOption(0x4) > 0x0) {
        	int sndIndex = 0;
            int playingId = -1;
            // Look for a playing sound with flag 0x10
            for (int i = 0x0; i < players.length; i++) {
                if (soundData[i * 0xb + 0x0] == 0x0
                    && (soundData[i * 0xb + 0x1] & 0x10) != 0x0) {
                    playingId = i;
                    break;
                }
            }
            if (playingId != -1) {
                // Reapply its volume level
                sndIndex = playingId * 0xb;
                if (soundData[sndIndex + 0x7] != 0xffffffff
                    && players[playingId].getState() != Player.CLOSED
                    && players[playingId].getState() != Player.UNREALIZED) {

                    VolumeControl volCtrl = (VolumeControl)players[playingId].getControl("VolumeControl");
                    volCtrl.setLevel(HG.getOption(
                        soundData[sndIndex + 0x7]));
                }
            }
        } else {
            Utils.stopAllSounds();
    	}
    }
}
