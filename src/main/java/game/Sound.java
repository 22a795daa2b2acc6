/*
 * Holds a single player slot, index 0. loadMidiWaveFile opens the resource, then realizes and
 * prefetches a MIDI or wave player. startMusic and stopMusic start or stop it and track the
 * playing id in _curMusic, and freeMusic closes it.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound{
    static final int MAXNOFMIDIWAVES=1;
    
    InputStream 				in[]=null;
    Player 						sp[]=null;
    int                         _curMusic=-1;
    
	public Sound() {
		sp   = new Player[MAXNOFMIDIWAVES];
		in   = new  InputStream[MAXNOFMIDIWAVES];
	}
    
    void freeMusic(){
        //Clean MIDI&wave buffers
        for (int i=0;i<MAXNOFMIDIWAVES;i++)
        {
        	if(sp[i]!=null)
        		sp[i].close();
        	sp[i]=null;
        	try { if(in[i]!=null) in[i].close(); } catch(IOException e) {  }
        }
        System.gc(); 
    }    

    void loadMidiWaveFile(final String sFile, final boolean bIsMidi, final boolean bIsLoop, final int iid){
     
        try {            
            // Media and I/O errors are swallowed, so a failed load leaves the slot without a
            // working player and the caller is not told.
            in[iid] = this.getClass().getResourceAsStream(sFile);
            
            if (bIsMidi)
            	sp[iid] = Manager.createPlayer(in[iid], "audio/midi");
            else
                sp[iid] = Manager.createPlayer(in[iid],  "audio/x-wav"); 
            
            sp[iid].realize();
            // A loop count of -1 repeats without end.
            if (bIsLoop)
            	sp[iid].setLoopCount(-1);
            else
                sp[iid].setLoopCount(1);
            sp[iid].prefetch();
           
         } 
        catch(MediaException e) {  }
        catch(IOException e) {  }

    }
    
    
   
    
    void startMusic(final int iId){
    	_curMusic = iId;
        try  {
            sp[iId].start();
         }
        catch(MediaException e) {  }
       
    }

    void stopMusic(final int iId){
    	// _curMusic is reset to -1 before stopping, so it reads as nothing playing even if stop
    	// fails.
    	_curMusic = -1;
        try {            
            sp[iId].stop();        
         }
        catch(MediaException e) {  }
        
    }
 }
