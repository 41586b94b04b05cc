/*
 * Restores a saved session into a ScriptExecutor from record 1 of the "judge" record store, all
 * inside run of this Thread subclass. The record is a fixed sequence of unlabelled UTF strings,
 * ints, bytes and booleans read in one pass, so every field must be read in the order and count in
 * which it was written. The named script is reloaded first; then position, call stack, registers,
 * pictures, animations, background, lists, counters, variables, switches, choice lists, music and
 * two flags are set. Any failure stops the restore silently, leaving whatever was already applied,
 * and only a full read sets owner.screenState to 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class StateLoader extends Thread {
    /**
     * The executor whose state is overwritten.
     */
    private final ScriptExecutor owner;

    StateLoader(ScriptExecutor scriptExecutor)
    {
        owner = scriptExecutor;
    }

    public final void run() {
        try{
            RecordStore recordstore = RecordStore.openRecordStore("judge", false);
            byte data[];
            try {
                // The store is closed even when reading the record throws.
                data = recordstore.getRecord(1);
            } finally {
                recordstore.closeRecordStore();
            }
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // The first field names the script; it is loaded before the saved position, stack and
            // registers are set, so those values land on the loaded script.
            String str = datainputstream.readUTF();
            System.out.println((new StringBuffer()).append("m_scriptName=").append(ScriptExecutor.scriptPath).toString());
            System.out.println((new StringBuffer()).append("str=").append(str).toString());
            owner.reset();
            ScriptExecutor.loadScript(owner, str);
            ScriptExecutor.setNeedsRedraw(owner);
            ScriptExecutor.setCurrentBlock(owner, datainputstream.readInt());
            ScriptExecutor.setLineIndex(owner, datainputstream.readInt());
            int frameCount = datainputstream.readInt();
            // The stack is stored as a count followed by two ints per frame; it is emptied first
            // so old frames do not remain.
            ScriptExecutor.getCallStack(owner).removeAllElements();
            for(int j = 0; j < frameCount; j++)
            {
                int frame[] = new int[2];
                frame[0] = datainputstream.readInt();
                frame[1] = datainputstream.readInt();
                ScriptExecutor.getCallStack(owner).addElement(frame);
            }

            // One int is read per register, as many as the owner's array holds, so that length
            // must match the saved record.
            for(int j = 0; j < ScriptExecutor.getRegisters(owner).length; j++)
            {
                ScriptExecutor.getRegisters(owner)[j] = datainputstream.readInt();
            }

            ScriptExecutor.clearPictures(owner);
            // When the pictures array is null, no picture fields are read, so the record must hold
            // none.
            if(ScriptExecutor.getPictures(owner) != null)
            {
                // Each picture slot is either "$" or a path followed by six ints, which are passed
                // to loadPicture in the order they were read.
                for(int l = 0; l < ScriptExecutor.getPictures(owner).length; l++)
                {
                    String path = datainputstream.readUTF();
                    // "$" marks an empty slot
                    if(path.compareTo("$") == 0)
                    {
                        ScriptExecutor.getPictures(owner)[l] = null;
                        continue;
                    }
                    int srcX = datainputstream.readInt();
                    int srcY = datainputstream.readInt();
                    int srcWidth = datainputstream.readInt();
                    int srcHeight = datainputstream.readInt();
                    int flags = datainputstream.readInt();
                    int colorKey = datainputstream.readInt();
                    ScriptExecutor.loadPicture(owner, l, path, srcX, srcY, srcWidth, srcHeight, flags, colorKey);
                }

            }
            ScriptExecutor.clearAnimations(owner);
            if(ScriptExecutor.getAnimations(owner) != null)
            {
                int i1 = 0;
                // Each animation slot is either "$" for empty or a path followed by three bytes.
                while(i1 < ScriptExecutor.getAnimations(owner).length) 
                {
                    String path = datainputstream.readUTF();
                    if(path.compareTo("$") == 0)
                        ScriptExecutor.getAnimations(owner)[i1] = null;
                    else
                    {
                        // The three bytes are passed to SpriteSlot as read.
                        byte rows = datainputstream.readByte();
                        byte columns = datainputstream.readByte();
                        byte frameDelay = datainputstream.readByte();
                        ScriptExecutor.getAnimations(owner)[i1] = null;
                        ScriptExecutor.getAnimations(owner)[i1] = new SpriteSlot(owner, path, rows, columns, frameDelay);
                    }
                    i1++;
                }
            }

            ScriptExecutor.setBackgroundIndex(owner, datainputstream.readInt());
            // The background picture is used only when the index is non-negative and that picture
            // slot was filled; otherwise no current picture is set.
            if(ScriptExecutor.getBackgroundIndex(owner) >= 0 && ScriptExecutor.getPictures(owner) != null && ScriptExecutor.getPictures(owner)[ScriptExecutor.getBackgroundIndex(owner)] != null)
            {
                ScriptExecutor.setCurrentPicture(owner, ScriptExecutor.getPictures(owner)[ScriptExecutor.getBackgroundIndex(owner)]);
            } else
            {
                ScriptExecutor.setCurrentPicture(owner, null);
            }
            ScriptExecutor.setBackColor(owner, datainputstream.readInt());
            // Each list is stored as a size followed by that many ints, replacing the list's old
            // contents.
            int pictureListSize = datainputstream.readInt();
            ScriptExecutor.getPictureList(owner).removeAllElements();
            for(int i = 0; i < pictureListSize; i++)
            {
                int value = datainputstream.readInt();
                ScriptExecutor.getPictureList(owner).addElement(new Integer(value));
            }

            // Three ints fill overlay slots 0 to 2.
            ScriptExecutor.getOverlay(owner)[0] = datainputstream.readInt();
            ScriptExecutor.getOverlay(owner)[1] = datainputstream.readInt();
            ScriptExecutor.getOverlay(owner)[2] = datainputstream.readInt();
            int pictureSpritesSize = datainputstream.readInt();
            ScriptExecutor.getPictureSprites(owner).removeAllElements();
            for(int i = 0; i < pictureSpritesSize; i++)
            {
                int value = datainputstream.readInt();
                ScriptExecutor.getPictureSprites(owner).addElement(new Integer(value));
            }

            int animationListSize = datainputstream.readInt();
            ScriptExecutor.getAnimationList(owner).removeAllElements();
            for(int i = 0; i < animationListSize; i++)
            {
                int value = datainputstream.readInt();
                ScriptExecutor.getAnimationList(owner).addElement(new Integer(value));
            }

            if(ScriptExecutor.getCounters(owner) != null)
            {
                // Exactly 20 counter ints are read, whatever the array's own length.
                for(int i = 0; i < 20; i++)
                {
                    ScriptExecutor.getCounters(owner)[i] = datainputstream.readInt();
                }

            }
            if(ScriptExecutor.getVariables(owner) != null)
            {
                for(int i = 0; i < ScriptExecutor.getVariables(owner).length; i++)
                {
                    ScriptExecutor.getVariables(owner)[i] = datainputstream.readInt();
                }

            }
            if(ScriptExecutor.getSwitches(owner) != null)
            {
                for(int i = 0; i < ScriptExecutor.getSwitches(owner).length; i++)
                {
                    // Switches are read as booleans, one per array slot.
                    ScriptExecutor.getSwitches(owner)[i] = datainputstream.readBoolean();
                }

            }
            if(ScriptExecutor.getChoiceLists(owner) != null)
            {
                // Each choice list has its own size followed by its ints; every list in the array
                // must already exist.
                for(int list = 0; list < ScriptExecutor.getChoiceLists(owner).length; list++)
                {
                    ScriptExecutor.getChoiceLists(owner)[list].removeAllElements();
                    int size = datainputstream.readInt();
                    for(int i = 0; i < size; i++)
                    {
                        int value = datainputstream.readInt();
                        ScriptExecutor.getChoiceLists(owner)[list].addElement(new Integer(value));
                    }

                }

            }
            ScriptExecutor.setMusicId(owner, datainputstream.readInt());
            ScriptExecutor.setMusicLoops(owner, datainputstream.readInt());
            // A non-negative music id starts that music with the saved loop value; a negative one
            // resets the engine instead.
            if(ScriptExecutor.getMusicId(owner) >= 0)
            {
                owner.host.engine.play(ScriptExecutor.getMusicId(owner), ScriptExecutor.getMusicLoops(owner));
            } else
            {
                owner.host.engine.reset();
            }
            int numberListSize = datainputstream.readInt();
            ScriptExecutor.getNumberList(owner).removeAllElements();
            for(int i = 0; i < numberListSize; i++)
            {
                int value = datainputstream.readInt();
                ScriptExecutor.getNumberList(owner).addElement(new Integer(value));
            }

            // Both flags are stored as ints and count as on when greater than 0.
            ScriptExecutor.setShadowEnabled(owner, datainputstream.readInt() > 0);
            ScriptExecutor.setAutoPurchase(owner, datainputstream.readInt() > 0);
            datainputstream.close();
            bytearrayinputstream.close();
            // This is reached only after every field was read, so a short or missing record never
            // sets this state.
            owner.screenState = 1;
            return;
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception)
        {
        }
        catch(Exception exception)
        {
        }
    }
    
}
