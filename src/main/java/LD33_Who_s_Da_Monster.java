/*
 * A Processing game in which players must pick out a monster hidden among randomly drawn humans. A
 * state machine in draw(), driven by the byte wave, the blind flag and the millisecond timer,
 * alternates between an aware phase and a blind phase. Each blind phase ends with killHumans()
 * killing a slice of the crowd, and the first one also appends the monster. A click during waves 1
 * to 4 cages a human, and its monster flag then decides between the win animation (waves 7 to 9)
 * and the loss path (waves 6 and 10). Humans, HumansLook and HumansPos are parallel lists that
 * share one index per human, so all three must be cleared and appended together.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.IntList;

public class LD33_Who_s_Da_Monster extends PApplet {
  
  int timeAware;
  int timeBlind;
  final int timeCage = 2000;
    
  /**
   * Holds a millis() timestamp. Each phase measures its elapsed time from it, so every state
   * change resets it.
   */
  int timer = 0;
  boolean blind = false;
  /**
   * Index into Humans, and into the parallel HumansPos list, of the caged human.
   */
  int chosenOne = 0;
  int cageX;
  /**
   * The cage starts above the screen and falls 8 px per frame. It lands at height / 2 - 21 = 329
   * after 64 frames, since -182 + 8 * 64 = 330.
   */
  int cageY = -182;
  int frameStop = 0;
  int frameTrans = 14;
  
  public void setup() {
    
    surface.setTitle("Who's Da Monster ? - Ludum Dare 33 - Pixel-Owl");
    
    noStroke();
    background(0);
    
    loadFonts();
    textFont(PFsleeve);
    textAlign(CENTER, CENTER);
    
    // Intro
    fill(0xffcc0000);
    text("Who's Da Monster ?", width / 2, 80);
    textSize(52);
    fill(255);
    text("Your people are getting eaten !\nYou must find the monster during his human form\nafter its first attack !\n \nClick to save your people !", width / 2, height / 2 +30);
    textSize(32);
    text("By Pixel-Owl (Twitter : PixelOwl / pixelowl.example) - Ludum Dare 33 : You are the monster", width / 2, 635);
    text("Musics by EchoWorks (Jamendo.com) - Sounds by TinyGearAudio, quillfox and brightmoor (freesound.com)", width / 2, 670);
    textSize(128);
    
    HumansLook = new IntList();
    HumansPos = new IntList();
    Deads = new IntList();
    
    loadGraph();
    
    loadSounds();
    playMusic(true);
    
    cageX = width / 2 - 80;
    
  }
  
  public void draw() {
    if(!blind) {
      // Nothing is redrawn during the aware phase, so the crowd drawn after the last blind phase
      // stays on screen until this branch blacks it out.
      if(wave < 5 && millis() - timer >= timeAware) { // Blind moment
        timer = millis();
        blind = true;
        background(0);
        ASmonster[0].trigger();
      }
      else if(wave ==5 && millis() - timer >= timeCage) { // Cage
        cageY += 8;
        displayChoose(true);
        if(cageY >= height / 2 - 21) { // Cage on the ground
          // The outcome depends only on the caged human's monster flag, which createHuman() sets
          // only for the human appended at wave 0.
          wave=(Humans.get(chosenOne).monster) ? (byte)7 : (byte)6;
          timer = millis();
          frameStop = frameCount;
        }
      }
      else if(wave == 6 && millis() - timer >= 2000) { // Stay alive
        displayChoose(false);
        blind = false;
        wave = 10;
        timer = millis();
      }
      else if(wave == 7) { // Stay monster.
        // Every 15 frames frameTrans drops by one. The human frame then shows for the first
        // frameTrans frames of each step, so the monster image wins more frames as the count
        // shrinks. Starting from 19, the loop ends after 20 steps, about 300 frames.
        if(frameCount - frameStop >= 15) {frameStop = frameCount; frameTrans--;}
        if(frameCount - frameStop <= frameTrans) {displayEnd(true);} else {displayEnd(false);}
        if(frameTrans == -1) {wave = 8; timer = millis(); ASmonster[1].trigger();}
      }
      else if(wave == 8 && millis() - timer >= 2000) { // "Hello"
        wave ++;
        blind = false;        
      }
      else if(wave == 9 && !blind){ // next level score after a win
        background(10);
        fill(255);
        text("Next level : "+(level+1) +"\n \n Click to save your people !", width / 2, height / 2 - 20);
      }
      else if(wave == 10 && !blind && millis() - timer >= 4000){ // next level score after a loose
        playMusic(true);
        background(10);
        fill(255);
        if(level > 1) {text("Next level : "+(level-1) +"\n \n Click to save your people !", width / 2, height / 2 - 20);}
        else {text("Next level : 1\n \n Click to save your people !", width / 2, height / 2 - 20);}
      }
    }
    else {
      // When the blind time is up, the next slice is killed and the whole crowd is redrawn,
      // including the blood sprites of the dead.
      if(millis() - timer >= timeBlind) {
        timer = millis();
        blind = false;
        killHumans();
        background(clrBg);
        for(int iter = 0; iter < Humans.size(); iter++) {
          Humans.get(iter).display();
        }
      }
    }
  }
  
  public void mouseClicked() {
    // Clicks are ignored at wave 0 because the monster is only created when the first blind phase
    // ends.
    if(wave > 0 && wave < 5 && !blind) {
      // Killed humans sit at the low indices, so only the surviving upper slice is hit-tested. For
      // example, with 11 humans and wave 2 the loop stops at index round(2 * 2.0) = 4. A hit sets
      // wave to 5, which ends the loop, so overlapping sprites give the highest index (on top).
      for(int iter = HumansPos.size() - 1; iter >= round(wave * ((HumansPos.size() - 1) / 5.0F)); iter--) {
        // Decodes the packed x * 1000 + y position. This is unambiguous because y stays below
        // 1000.
        int humanX = HumansPos.get(iter) / 1000;
        int humanY = HumansPos.get(iter) % 1000;
        // The hit box is the 24 x 48 sprite, with its top-left corner at the stored position.
        if(mouseX >= humanX && mouseX < humanX + 24 && mouseY >= humanY && mouseY < humanY + 48) {
          wave = 5;
          Humans.get(iter).X = width / 2 - 12; 
          Humans.get(iter).Y = height / 2 + 96;
          chosenOne = iter;
          displayChoose(true);
          timer = millis();
          playMusic(true);
        }
      }
    }
    else if(wave == 9) {newGame(level+1);}
    else if(wave == 10) {newGame(level-1);}
    else if(level == 0) {newGame(level+1);}
  }
  
  public void displayChoose(boolean good) {
    background(10);
    Humans.get(chosenOne).display();
    noTint();
    image(PIcage, cageX, cageY);
    if(good) {fill(0xffffffff); text("YOU ARE THE MONSTER !!",width / 2, 150);}
    else {fill(0xffcc0000); text("Or... The last human alive...",width / 2, 150); ASmonster[2].trigger();}
  }
  
  public void displayEnd(boolean human) {
    background(10);
    if(human) {
        Humans.get(chosenOne).display();
        noTint();
    } else {image(PImonster, cageX, cageY);}
    image(PIcage, cageX, cageY);
    fill(0xffffffff);
    text("YOU ARE THE MONSTER !!",width / 2, 150);
  }
  
  byte wave = 20;
  int level = 0;
  public void newGame(int lvl) {
    background(clrBg);
    // Level 0, reached by losing on level 1, is clamped back to 1.
    level = (lvl == 0) ? 1 : lvl;
    wave = 0;
    blind = false;
    chosenOne = 0;
    cageY = -182;
    frameTrans = 19;
    // Aware time shrinks by 400 ms per level down to a floor of 5000 ms. For example, level 1
    // gives 9000 and level 11 gives 5000.
    timeAware = (9400-level*400 <= 5000) ? 5000 : 9400-level*400;
    // timeBlind grows by 200 ms per level up to 2000 at level 10 and above. Level 3 gives 600 ms.
    timeBlind = (level*200 >= 2000) ? 2000 : level*200;
    // Level 1 gives 4 humans, and the monster added at wave 0 makes 5.
    initHumans(2 + level*2);
    timer = millis();
    playMusic(false);
  }
 
  public void initHumans(int number) {
    // All three parallel lists are emptied together so that their indices stay aligned.
    Humans.clear();
    HumansLook.clear();
    HumansPos.clear();
    for(int iter = 0; iter < number; iter++) {
      createHuman(false);
      Humans.get(iter).display();
    }    
  }
  
  public void createHuman(boolean monster) {
    int humanLook, humanPosX, humanPosY;
    // Look digits: hair, hair colour, shirt, shirt colour 1, shirt colour 2, bottom colour
    do {
      // Each of the six look digits is in 0..7. Each one indexes either the 8-entry palette or an
      // 8-entry sprite array.
      humanLook = floor(random(0,8))*100000 + floor(random(0,8))*10000 + floor(random(0,8));
      int humanLookShirt = floor(random(0,8))*1000;
      int humanLookClrShirt1 = floor(random(0,8))*100;
      int humanLookClrShirt2;
      // Shirt style 0 copies the first colour digit into the second, so both layers share one
      // colour. Other styles redraw the second colour until it differs from the first.
      if(humanLookShirt == 0) humanLookClrShirt2 = humanLookClrShirt1/10;
      else {
        do {
          humanLookClrShirt2 = floor(random(0,8))*10;
        } while(humanLookClrShirt2*10 == humanLookClrShirt1);
      }
      
      humanLook += humanLookShirt + humanLookClrShirt1 + humanLookClrShirt2;      
    }
    while(HumansLook.hasValue(humanLook));
    
    HumansLook.append(humanLook);
    
    // Position stored as x * 1000 + y
    do {
      // The ranges keep the 24 x 48 sprite inside the 1200 x 700 window. The largest x is 1144 and
      // the largest y is 620, so the sprite reaches at most 1168 and 668. Only the packed values
      // are unique, so sprites can still overlap.
      humanPosX = floor(random(32,1145));
      humanPosY = floor(random(32,621));
    }
    while(HumansPos.hasValue(humanPosX * 1000 + humanPosY));
    
    HumansPos.append(humanPosX * 1000 + humanPosY);
    
    Humans.add(new CLhuman(humanLook, humanPosX, humanPosY, PApplet.parseBoolean(floor(random(0,2))), monster));
  }
  
  
  public void killHumans() {
    if(wave==0) {createHuman(true);}
    // With n humans, the slice for each wave runs from round(wave * (n - 1) / 5) up to, but not
    // including, round((wave + 1) * (n - 1) / 5). For n = 5, the slices kill index 0, then 1, then
    // none, then 2, then 3. The last index, which holds the monster appended at wave 0, is never
    // reached.
    for(int iter = round(wave * ((Humans.size() - 1) / 5.0F)); iter < round((wave+1) * ((Humans.size() - 1) / 5.0F)); iter++) {
      Humans.get(iter).hair = -1;
    }
  // After the fifth blind phase with no choice made, the game jumps to the loss state.
  wave = (wave==4) ? (byte)10 : (byte)(wave+1);
  timer = millis();
  }
  
  PImage[] PIhair = new PImage[8];
  PImage[] PIshirt1 = new PImage[8];
  PImage[] PIshirt2 = new PImage[8];
  PImage[] PIbottom = new PImage[2];
  
  /**
   * A 24 x 16 blood sprite, cut from the sheet at (48, 48) in loadGraph() and drawn where a dead
   * human's legs were.
   */
  PImage PIblood = createImage(24,16,ARGB);
  PImage PIcage;
  PImage PImonster;
  
  PFont PFsleeve;
  
  public void loadGraph() {
    PIcage = loadImage("Assets/cage.png");
    PImonster = loadImage("Assets/monster.png");
    
    // The sheet is laid out in 24 x 16 cells. Row 0 holds the hairs, rows 16 and 32 hold the two
    // shirt layers, and row 48 holds two bottoms followed by the blood cell.
    PImage PIhumans = loadImage("Assets/humans.png");
    
    PIblood.copy(PIhumans, 48, 48, 24, 16, 0, 0, 24, 16);
    
    for(int iter = 0; iter < 8; iter++) {
      int iter24 = iter*24;
      PIhair[iter] = createImage(24,16,ARGB);
      PIhair[iter].copy(PIhumans, iter24, 0, 24, 16, 0, 0, 24, 16);
      PIshirt1[iter] = createImage(24,16,ARGB);
      PIshirt1[iter].copy(PIhumans, iter24, 16, 24, 16, 0, 0, 24, 16);
      PIshirt2[iter] = createImage(24,16,ARGB);
      PIshirt2[iter].copy(PIhumans, iter24, 32, 24, 16, 0, 0, 24, 16);
      if(iter < 2) {
        PIbottom[iter] = createImage(24,16,ARGB);
        PIbottom[iter].copy(PIhumans, iter24, 48, 24, 16, 0, 0, 24, 16);
      }
    }
  }
  
  public void loadFonts() {
    PFsleeve = createFont("Assets/sing_14l.ttf", 128);
  }
  
  int clrBg = 0xffbfa285;
  
  /**
   * The tint colours, indexed by the 0..7 colour digits of a look. Tinting multiplies the sprite
   * pixels by the chosen colour.
   */
  int palette[] = {
    0xff000000, 0xff0000ff, 0xff00ff00, 0xff00ffff,
    0xffff0000, 0xffff00ff, 0xffffff00, 0xffffffff
  };
  
  Minim minim;
  AudioPlayer[] APmusic = new AudioPlayer[2];
  AudioSample[] ASmonster = new AudioSample[3];
  
  public void loadSounds() {
    minim = new Minim(this);
    APmusic[0] = minim.loadFile("Assets/EchoWorks - Suspense trailer.mp3");
    APmusic[1] = minim.loadFile("Assets/EchoWorks - Trailer Percussion.mp3");
    ASmonster[0] = minim.loadSample("Assets/TinyGearAudio - Monster_04.wav");
    ASmonster[1] = minim.loadSample("Assets/brightmoor - growl 2.wav");
    ASmonster[2] = minim.loadSample("Assets/quillfox - dinosaur.wav");
  }
  
  public void playMusic(boolean menuMusic) {
    // parseInt maps true to 1, so menu music is track 1 and game music is track 0. Nothing changes
    // when the requested track is already looping. Otherwise the other track is paused and
    // rewound, so it restarts from the beginning next time.
    if(!APmusic[PApplet.parseInt(menuMusic)].isPlaying()) {
      APmusic[PApplet.parseInt(!menuMusic)].pause();
      APmusic[PApplet.parseInt(!menuMusic)].rewind();
      APmusic[PApplet.parseInt(menuMusic)].loop();
    }
  }
  
  IntList HumansLook;
  IntList HumansPos;
  ArrayList<CLhuman> Humans = new ArrayList<CLhuman>();
  IntList Deads;

  class CLhuman {
    byte hair;
    byte clrHair;
    byte shirt;
    byte clrShirt1;
    byte clrShirt2;
    byte clrBottom;
    int X;
    int Y;
    boolean skirt;
    boolean monster;
    
    CLhuman(int look, int XT, int YT, boolean skirtT, boolean monsterT) {
      // Reverses the digit packing from createHuman(), with one decimal digit per field.
      hair = (byte)(look / 100000);
      clrHair = (byte)((look / 10000) % 10);
      shirt = (byte)((look / 1000) % 10);
      clrShirt1 = (byte)((look / 100) % 10);
      clrShirt2 = (byte)((look / 10) % 10);
      clrBottom = (byte)(look % 10);
      X = XT;
      Y = YT;
      skirt = skirtT;
      monster = monsterT;
    }
    
    public void display() {
      // A negative hair value marks a human killed by killHumans(), and that human is drawn as
      // blood only.
      if(this.hair >= 0) {
        // Untinted skin rectangles for the head and the two feet are drawn before the tinted
        // clothing layers that go over them.
        fill(0xffffcc99);
        rect(this.X, this.Y, 24, 16);
        rect(this.X,this.Y + 42, 10, 6);
        rect(this.X + 14, this.Y + 42, 10, 6);
        tint(palette[clrHair]);
        image(PIhair[this.hair], this.X, this.Y);
        tint(palette[clrShirt1]);
        image(PIshirt1[this.shirt], this.X, this.Y + 16);
        tint(palette[clrShirt2]);
        image(PIshirt2[this.shirt], this.X, this.Y + 16);
        tint(palette[clrBottom]);
        image(PIbottom[PApplet.parseInt(this.skirt)], this.X, this.Y + 32);
      }
      else {
        noTint();
        image(PIblood, this.X, this.Y + 32);
      }
    }
  }
  
  public void settings() {
    // Sets the 1200 x 700 window that the spawn ranges and the centred layout assume.
    size(1200, 700);
  }
  
  static public void main(String[] passedArgs) {
    // Passes the sketch class name to PApplet.main, with any command-line arguments appended after
    // it.
    String[] appletArgs = new String[] { "LD33_Who_s_Da_Monster" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
