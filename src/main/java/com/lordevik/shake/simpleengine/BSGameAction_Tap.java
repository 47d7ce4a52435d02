/*
 * Judges touches against the current chart and writes the results into the shared
 * BSGameValues.bsGameValues state. chkNoteTiming takes the music position from
 * BSGameSound.mCurrentMusicTime, calls findNoteLastPos twice to bound the notes near it, and
 * matches the touch's position and touch index against the unfinished pieces of those notes. A hit
 * goes to calcScore(float), which picks a timing grade and updates score, fever, booster and
 * combo, and a broken long-note hold goes to calcFailScore. The two public cursors make
 * findNoteLastPos resume where its last call ended, so it only searches forward. Animations are
 * handed on by replacing chkAni or the per-touch entries in touchStep.
 */
package com.lordevik.shake.simpleengine;

import android.content.Context;

import com.lordevik.shake.bbshake.play.AndroidShakeGameActivity;
import com.lordevik.shake.bbshake.play.AndroidShakeGameControlNote;
import com.lordevik.shake.bbshake.play.AndroidShakeGameLifeControl;
import com.lordevik.shake.bbshake.play.AndroidShakeGameSpecialEffects;

public class BSGameAction_Tap extends BSGameAction {
    
    boolean     isEnding;
    boolean     isVibe;
    
    int         track;
    int         difficulty;
    float       limitTime;
    float       currentAdjustment;
    float       lastPlayCurrentTime;
    int			shakecount;
    
    float       lastX, lastY, lastZ;
    
    BSGameOption mBSGameOption;
    
     boolean acceptTouches, isMenuMode, isMirror;
     
     private int widthPerScreen, heightPerScreen;
     
     /**
      * Scan cursors for findNoteLastPos: lastCheckedNote serves searches by end time and
      * lastCheckedLastNote serves searches by start time. Each search starts at its cursor and
      * stores its result there, so neither cursor moves back within this class.
      */
     public int lastCheckedNote;
     public int lastCheckedLastNote;

    
    /**
     * Points the shared BSGameValues.bsGameValues at the values of a note or life control; any
     * other sender leaves it unchanged, and the cursors keep their default of 0.
     */
    public BSGameAction_Tap(Object sender)
    {
        if (sender instanceof AndroidShakeGameControlNote) {            
        	BSGameValues.bsGameValues = ((AndroidShakeGameControlNote) sender).values;
        }
        else if(sender instanceof AndroidShakeGameLifeControl){        
        	BSGameValues.bsGameValues = ((AndroidShakeGameLifeControl) sender).values;
        }
     }
    
    /**
     * Starts both scan cursors at the first note of the chart.
     */
    public BSGameAction_Tap(Context c)
    {
    	super(c);
    	lastCheckedNote = 0;
    	lastCheckedLastNote = 0;
    }
    
    /**
     * Applies a miss: combo and booster drop to 0, life falls by 10 with no lower bound applied
     * here, the miss counter grows, the miss animation is queued and, if vibration is enabled, the
     * device vibrates.
     */
    @Override
	public void calcFailScore() {
		BSGameValues.bsGameValues.combo = 0;
        BSGameValues.bsGameValues.booster = 0;
        BSGameValues.bsGameValues.life -= 10;
        
        ((AndroidShakeGameSpecialEffects)BSGameUI.mGameControls.get(8)).chkFail();
		
		BSGameAnimation ani = new BSGameAnimation();
		// Position 4 is the miss animation; calcScore uses 1, 2 and 3 for great, good and bad.
		ani.position = 4;
		BSGameValues.bsGameValues.chkAni = ani;
		
		BSGameValues.bsGameValues.countOfMiss++;
		
		if(BSGameOption.bsGameOption.isVibeCheck){
	        BSGameSound.bsGameSound.playVibeEffect(3);
		}
	}

	/**
	 * Records a great and its animation only; score, combo, fever and booster are left as they
	 * are.
	 */
	@Override
	public void calcScore()
	{

		BSGameValues.bsGameValues.countOfGreat++;
		BSGameAnimation ani = new BSGameAnimation();
	    ani.position = 1;
	    BSGameValues.bsGameValues.chkAni = ani;       
	}
	
	/**
	 * Grades a hit from selTime, the absolute gap between the note time and the music time, and
	 * updates the shared score state. It works on local copies of score, fever and booster and
	 * writes them back at the end, so the stored booster still holds the old value during the
	 * flash check.
	 */
	public void calcScore(float selTime)
    {
    	// Combo and life rise before the grade is known, so they also change when selTime falls
    	// outside every window and the method returns early.
    	BSGameValues.bsGameValues.combo++;
        BSGameValues.bsGameValues.maxCombo();
        
        // Life grows only while it is at most 120, so hits alone raise it to 121 at most.
        if(BSGameValues.bsGameValues.life <= 120){
        	BSGameValues.bsGameValues.life++;
        }
        
        // Grade limits from widest to narrowest: below 0.075 is great, below 0.175 good, below
        // 0.25 bad.
        float maginot[] = { 0.25f, 0.175f, 0.075f };
        
        int score = BSGameValues.bsGameValues.score;
        int fever = BSGameValues.bsGameValues.fever;
        int booster = BSGameValues.bsGameValues.booster;
        int curMode = BSGameValues.bsGameValues.curMode;
        
        if( selTime < maginot[2] ) {
            // Points scale with curMode: at curMode 1 a great adds 300, a good 200 and a bad 100.
            score += (curMode + 1) * 150;
            // Fever grows only while below 490 and booster only while below 790, so a hit can take
            // them to 495 and 799 at most.
            if( fever < 490 ) {
                fever += 6;
            }
            if( booster < 790 ) {
                booster += 10;
            }
            
            BSGameValues.bsGameValues.countOfGreat++;
            
            BSGameAnimation ani = new BSGameAnimation();
            ani.position = 1;
            BSGameValues.bsGameValues.chkAni = ani;   

        } else if( selTime < maginot[1] ) {
        	score += (curMode + 1) * 100;
            if( fever < 490 ) {
                fever += 4;
            }
            if( booster < 790 ) {
                booster += 10;
            }
            
            BSGameValues.bsGameValues.countOfGood++;

            
            BSGameAnimation ani = new BSGameAnimation();
            ani.position = 2;
            BSGameValues.bsGameValues.chkAni = ani;   
        }
        else if( selTime < maginot[0] ) {
        	// Example: selTime 0.2 fails the 0.075 and 0.175 tests and lands here, adding 2 to
        	// fever and 4 to booster.
        	score += (curMode + 1) * 50;
            if( fever < 490 ) {
                fever++;
                fever++;
            }
            if( booster < 790 ) {
                booster++;
                booster++;
                booster++;
                booster++;
            }

            BSGameValues.bsGameValues.countOfBad++;

            BSGameAnimation ani = new BSGameAnimation();
            ani.position = 3;
            BSGameValues.bsGameValues.chkAni = ani;   
        }
        else {

            // Outside every window: score, fever and booster stay unchanged and no animation is
            // queued.
            return;
        }

        // Sets startFlash when the hit moves booster from the 100s to the 200s, the 300s to the
        // 400s or the 500s to the 600s, for example 195 plus 10 giving 205; curMode 4 never
        // flashes. This compares the stored old booster with the local new one, so it must run
        // before the write-back below.
        if( 
            ( (int)( BSGameValues.bsGameValues.booster / 100.0f ) == 1 && (int)( booster / 100.0f ) == 2 ) || 
            ( (int)( BSGameValues.bsGameValues.booster / 100.0f ) == 3 && (int)( booster / 100.0f ) == 4 ) || 
            ( (int)( BSGameValues.bsGameValues.booster / 100.0f ) == 5 && (int)( booster / 100.0f ) == 6 ) ) {
        	
        	if(curMode != 4)
        		BSGameValues.bsGameValues.startFlash = true;
        }

        BSGameValues.bsGameValues.score = score;
        BSGameValues.bsGameValues.fever = fever;
        BSGameValues.bsGameValues.booster = booster;
    }
    
	/**
	 * Returns the index of the first note, from the cursor on, whose end time (withCheck true) or
	 * start time (withCheck false) is after curTime, or the last index when none is, and saves it
	 * in the matching cursor. An empty chart gives -1 and leaves both cursors unchanged. Because
	 * the scan starts at the cursor, a time earlier than a previous call's still yields an index
	 * no lower than that call's result.
	 */
	public int findNoteLastPos(double curTime, boolean withCheck)
	{
		int retVal = -1;
		int count = BSGameValues.bsGameValues.curTab.note.size();
		
		if(count > 0){
			if (withCheck) {
				BSGameTab.BSGameTabNotes notes;
				notes = BSGameValues.bsGameValues.curTab.note.get(lastCheckedNote);

				for (int i = lastCheckedNote; i < count; i++) {
					BSGameTab.BSGameTabNotes curSect = BSGameValues.bsGameValues.curTab.note.get(i);

					if (curSect.endTime > curTime) {
						retVal = i;
						break;
					}
				}
				
				// With no later note the last index is returned, so the caller's range still ends
				// inside the chart.
				if (retVal == -1)
					retVal = count - 1;
			}
			else {
				BSGameTab.BSGameTabNotes notes;		
				notes = BSGameValues.bsGameValues.curTab.note.get(lastCheckedLastNote);
			
				for (int i = lastCheckedLastNote; i < count; i++) {
					BSGameTab.BSGameTabNotes curSect = BSGameValues.bsGameValues.curTab.note.get(i);

					if (curSect.startTime > curTime) {
						retVal = i;
						break;
					}
				}
				
				if (retVal == -1)
					retVal = count - 1;
			}
		}
		
		if (retVal != -1) {
			if (withCheck)
				lastCheckedNote = retVal;
			else
				lastCheckedLastNote = retVal;
		}
		
		return retVal;
	}
    
	/**
	 * Judges one touch. index identifies the touch, so a held long note can only be continued or
	 * released by the touch that started it; position is matched against each piece's noteCount,
	 * and a negative value is handled as the end of a hold on -position. Nothing is judged once
	 * the game status is End, and at most one note piece is judged per call because every outcome
	 * returns.
	 */
	public void chkNoteTiming(int index, int position, boolean isLongNote)
	{
		if(BSGameOption.bsGameOption.status != BSGameOption.GameStatus.End)
		{
			double curTime = BSGameSound.mCurrentMusicTime;
	        
			 // curPos is the first note still ending after curTime - 0.25 and lastPos the first
			 // starting after curTime + 0.25, so the loop covers the notes that can lie within
			 // 0.25 of now. Example: at 10.0 the loop spans from the first note ending after 9.75
			 // to the first starting after 10.25.
			 int curPos = findNoteLastPos( curTime - 0.25, true );
		     int lastPos = findNoteLastPos( curTime +0.25 , false );
		    
		     // A chart without notes gives -1 for both, and nothing is judged.
		     for( int i = curPos; i >= 0 && i <= lastPos; ++i ) {
		  	  BSGameTab.BSGameTabNotes curSect = BSGameValues.bsGameValues.curTab.note.get(i);
		        int noteCheckStatus = curSect.noteStatus;
		        // Starting at notePiece skips the pieces of a long note that have already been
		        // passed.
		        for( int n = curSect.notePiece; n < curSect.countNotes; ++n ) {
		          BSGameTab.BSGameTabNotes.NoteStat piece = curSect.mNoteStat.get(n);  
		            
		            float selTime = (float)Math.abs(piece.startTime - curTime);

		            // noteCheckStatus is the note-level status; only 0 takes a fresh hit, and the
		            // piece must lie within 0.25 of now on the touched position.
		            if(selTime < 0.25 &&
		                piece.noteCount == position &&
		                noteCheckStatus == 0 ) { //Note chk
		            	
		                if( curSect.noteType == 1 ) { //one
		                    // a long-note touch only counts when this note directly follows the previous one
		                    if( isLongNote ) {
		                        if( i == 0 )
		                            continue;
		                        BSGameTab.BSGameTabNotes prevSect = BSGameValues.bsGameValues.curTab.note.get(i - 1);
		                        // Example: a previous end of 9.980 and a start of 10.000 is a gap
		                        // of 0.020, above 0.015, so the touch is skipped; the first note
		                        // of the chart never qualifies.
		                        if( curSect.startTime - prevSect.endTime > 0.015 )
		                            continue;
		                    }
		                    // Status 2 marks the note as finished, so it takes no more fresh hits.
		                    curSect.noteStatus = 2;
		                    if(curSect.noteType == 3)
		                        curSect.countingStatus = 0;
		                } 
		                else if( curSect.noteType == 2 ) { //longStart
		                    if( isLongNote ) {
		                        if( i == 0 )
		                            continue;
		                        BSGameTab.BSGameTabNotes prevSect = BSGameValues.bsGameValues.curTab.note.get(i - 1);
		                        if( curSect.startTime - prevSect.endTime > 0.015 )
		                            continue;
		                    }
		                    // Status 1 marks a hold in progress; curTouch records the touch that
		                    // owns it, and the hold is stamped with the current music time.
		                    curSect.noteStatus = 1;
		                    curSect.curTouch = index;
		                   
		                    piece.isTouching = true;
		                    
		                    curSect.lastCheckedTime = (float) curTime;
		                        
		                    // Advances to the next piece without passing the last one, so a later
		                    // move of the same touch is checked against the following piece.
		                    if( curSect.notePiece+1 < curSect.countNotes )
		                        ++curSect.notePiece;
		                } else if( curSect.noteType == 3 ) { //longEnd   
		                	 curSect.noteStatus = 2;
		                	  if(curSect.noteType == 3)
		                		  curSect.countingStatus = 0;
		                }                

		               if(position == 4 && BSGameOption.bsGameOption.isVibeCheck)
		            	   BSGameSound.bsGameSound.playVibeEffect(3);

		                // Scores with the same selTime that passed the window test, then stops so
		                // no other note takes this touch.
		                calcScore(selTime);
		                return;
		            } 
		            else {
		                // A touch that is not a fresh hit still matters when it comes from the
		                // touch holding this long note (status 1, same curTouch).
		                if( isLongNote && curSect.noteType == 2 && curSect.noteStatus == 1 && curSect.curTouch == index ) { //longStart
		                	
		                    if( position < 0 ) {
		                        selTime = (float)Math.abs(curSect.endTime - curTime);

		                        // Example: for a piece whose noteCount is 2, a release arrives as
		                        // -2 and completes the hold if it is within 0.25 of the note's end
		                        // time; a release elsewhere or at another time fails it with
		                        // status 3. A completed hold is not scored here.
		                        if( -piece.noteCount == position && selTime < 0.25 ) {
		                            curSect.noteStatus = 2;
		                              
		                            	 curSect.countingStatus = 0;

		                            return;
		                        }
		                        else
		                        {
		                            curSect.noteStatus = 3;
		                            calcFailScore();
		                            return;
		                        }
		                    } else {
		                        // A move to a piece gets a wider window of 0.5 around that piece's
		                        // start.
		                        selTime = (float)Math.abs(piece.startTime - curTime);
		                        
		                        if( piece.noteCount == position && selTime < 0.5  ) {                      
		                            
		                            if( curSect.notePiece+1 < curSect.countNotes )
		                                ++curSect.notePiece;
		                            
		                            piece.isTouching = true;  
		                           
		                            // The piece before n, or piece 0 when n is 0, is released and
		                            // marked 2 as the hold passes on to piece n.
		                            int prevPiece = 0;
		                            
		                            if(n != 0){
		                            	prevPiece = n - 1;
		                            }		                       
		                            
		                            curSect.mNoteStat.get(prevPiece).isTouching = false;
		                            curSect.mNoteStat.get(prevPiece).noteStatus = 2;
		                           
                               		curSect.countingStatus = 0;
		                           
		                            return;
		                        }
		                        else
		                        {
		                            // Any other move of the holding touch breaks the hold: status
		                            // 3 and a miss.
		                            curSect.noteStatus = 3;
		                            calcFailScore();
		                            return;
		                        }
		                    }
		                }
		            }
		        }
		    }
		}
    }
	
	/**
	 * Returns true when the value at the top of the pointer's stack equals position or is 0. A
	 * NullPointerException, for example from a missing entry, is caught and gives false.
	 */
	public boolean chkNoteSnapPoint(int pointer, int position){
		
		boolean IsSnapCheck = false;
		
		try{
			if(AndroidShakeGameActivity.touchPoint == null)
				return IsSnapCheck;
			
			if(AndroidShakeGameActivity.touchPoint.get(pointer) == null)
				return IsSnapCheck;
		
			if(AndroidShakeGameActivity.touchPoint.get(pointer).peek() == position)
				return true;				
			
			Object pointerIds[] = AndroidShakeGameActivity.touchPoint.keySet().toArray();
			
			for (int i = 0; i < pointerIds.length; i++){
				if(AndroidShakeGameActivity.touchPoint.get(pointer).peek() == position)			
					return true;
			}		
			
			int startPos = AndroidShakeGameActivity.touchPoint.get(pointer).peek();
			
			if(startPos == 0)
				return true;		
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return IsSnapCheck;
		
	}
	
	/**
	 * Keeps one BSGameAnimation per curSel in touchStep, creating it with tag 1 the first time.
	 * Without isDraw a new selected value restarts the animation from step 0, while the same value
	 * leaves it running; with isDraw the tag is set to 0. The entry exists at the last step
	 * because a missing one was added first.
	 */
	public void setDrawTouchAni(int curSel, int selected, boolean isDraw){
		
		BSGameAnimation ani = BSGameValues.bsGameValues.touchStep.get(curSel);
		
        if(ani == null){
        	ani = new BSGameAnimation();
        	ani.position = selected;
        	ani.tag = 1;	     
	     
        	BSGameValues.bsGameValues.touchStep.put(curSel, ani);
        }
        
        if(isDraw == false){
        	if(ani.position != selected){
        		ani.position = selected;        		        		
        		ani.curStep = 0;
        		
        		BSGameValues.bsGameValues.touchStep.put(curSel, ani);
        	}
        }
        else{
        	BSGameValues.bsGameValues.touchStep.get(curSel).tag = 0;
        }
	}
	
}
