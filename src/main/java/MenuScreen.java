import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
  final static int MENU_STOREFRONT = 0;
  final static int MENU_SOFTKEYS = 1;
  final static int MENU_SCROLL_TEXT = 2;
  final static int MENU_ANIMATION = 3;
  final static int MENU_SMALL_TEXT_LIST = 4;
  final static int MENU_TEXT_AND_SPRITE = 5;

  public static boolean needsRepaint = true;

  public static boolean active = true;
  private static int[] viewportScratch = new int[2];

  public static int originX, originY;
  public static int width, height;
  public static int flags; // set of flags controlling alignment
  public static int mode;
  private static String title, message;

  public static FrameImage backgroundTile, header, arrowUp, arrowDown,
          edgeTop, edgeLeft, edgeBottom, edgeRight,
          cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight, selector;
  public static FrameImage[] frameTiles = new FrameImage[4];
  public static FrameImage cursor, disabledCursor;
  public static int[] themeIds;

  // store secondary data
  private static FrameImage[] sprites;
  private static String[] items;
  public static boolean[] itemEnabled;
  private static char[][] wrappedText;
  private static int[] values;

  // selected item in list menu
  private static int selectedIndex;

  private static int itemWidth;
  public static int itemHeight;
  private static int visibleCount, scrollOffset, maxScroll;
  private static int extraSpacing;

  // blinking of the selected list entry
  public static boolean animating;
  public static int animTime;

  private static int frame;

  public static boolean resourcesLoaded = false;

  public static void loadResources(){
    if (themeIds == null) {
      themeIds = new int[] { 570687984, 570687985, 570687986, 570687987 };
    }
    ResourceLoader.pushPending(622330358);
    ResourceLoader.flushPending();
    cursor = ChunkLoader.loadResource(570687988);
    disabledCursor = ChunkLoader.loadResource(570687989);
    int idx = 0;
    for (int i = 0; i < themeIds.length; i++) {
      if (themeIds[i] != 0) {
        frameTiles[idx++] = ChunkLoader.loadResource(themeIds[i]);
      }
    }
    ResourceLoader.releaseDeferred();
  }

  public static void unloadResources(){
    for (int i = 0; i < themeIds.length; i++) {
      frameTiles[i] = null;
    }
    cursor = null;
    disabledCursor = null;
    System.gc();
  }
  private static void reset(int newMode){
    mode = newMode;
    originX = originY = 0;
    width = GameController.screenWidth; height = GameController.screenHeight;
    flags = 0;
    active = true;
    // reset data
    sprites = null;
    items = null;
    wrappedText = null;
    extraSpacing = 0;
    setTexts(null, null);
  }

  private static void setTexts(String newTitle, String newMessage){
    title = newTitle;
    message = newMessage;
  }

  public static void showSpriteList(String[] strings, FrameImage[] sprites, String newTitle, String newMessage){
    reset(MENU_STOREFRONT);
    MenuScreen.items = strings;
    itemWidth = width * 3 / 4;
    for(int i = 0; i < items.length; i++){
      itemWidth = Math.max(itemWidth, GameController.defaultFont.stringWidth(items[i]) + 2 * edgeRight.width);
    }
    setTexts(newTitle, newMessage);
    selectedIndex = 0;
    MenuScreen.sprites = sprites;
    itemEnabled = null;
    refresh();
  }

  public static void showMessage(String msg, String newTitle, String newMessage){
    reset(MENU_SOFTKEYS);
    MenuScreen.items = new String[]{ msg };
    setTexts(newTitle, newMessage);
    refresh();
  }
  
  public static void showChoice(){
    frame = 0;
    reset(MENU_SCROLL_TEXT);
    values = new int[]{ 0, 1 };
    refresh();
  }

  public static void showSprite(FrameImage sprite, int durationMillis){
    reset(MENU_ANIMATION);
    sprites = new FrameImage[]{ sprite };
    if(durationMillis < 0)
      durationMillis = Integer.MAX_VALUE;
    values = new int[]{ durationMillis };

    GameController.clearInputFlags();
    GameController.visibleFlags = 0;
    refresh();
  }
  
  public static void showSpriteChoice(FrameImage sprite, String question, String message,  String answer1, String answer0){
    MenuScreen.resize(GameController.screenWidth, GameController.screenHeight);
    reset(MENU_TEXT_AND_SPRITE);
    sprites = new FrameImage[]{ sprite };
    items = new String[]{ answer0, answer1 };
    setTexts(question, message);
    GameController.clearInputFlags();
    GameController.visibleFlags = 0;
    refresh();
  }
  
  public static void showValueList(String[] strings, int[] values, String newTitle, String newMessage){
    reset(MENU_SMALL_TEXT_LIST);
    MenuScreen.items = strings;
    MenuScreen.values = values;
    setTexts(newTitle, newMessage);
    refresh();
  }

  private static void refresh(){
    String textToWrap = null;
    switch(mode){
      case MENU_STOREFRONT:
        layoutList();
        break;
      case MENU_SOFTKEYS:
        textToWrap = items[0];
        break;
      case MENU_SCROLL_TEXT: {
        resize(width, height);
        break;
      }
      case MENU_ANIMATION: {
        resize(sprites[0].width, sprites[0].height);
        break;
      }
      case MENU_SMALL_TEXT_LIST:
        textToWrap = buildText();
        break;
      case MENU_TEXT_AND_SPRITE:
        textToWrap = items[0];
        break;
    }

    if(textToWrap != null){
      layoutWrapped(textToWrap);
    }
  }

  private static String buildText(){
    StringBuffer buf = new StringBuffer(500);
    if(message != null){
      int space = GameController.defaultFont.stringWidth(MenuScreen.message);
      int margin = 2 * MenuScreen.margin;
      int textWidth = GameController.screenWidth - 2 * margin;
      int atSign = GameController.defaultFont.stringWidth(" ");
      int numSpaces = (textWidth - space - 2 * GameController.defaultFont.stringWidth("<")) / atSign;
      buf.append('\u000b').append("<");
      for(int i = 0; i < numSpaces / 2; i++)
        buf.append(" ");
      buf.append(MenuScreen.message);
      for(int i = 0; i < numSpaces / 2; i++)
        buf.append(" ");
      buf.append(">");
      buf.append('\n').append('\n');
    }
    for(int i = 0; i < values.length; i++){
      buf.append('\u000b').append(String.valueOf(values[i]));
      buf.append('\n');
      buf.append('\n');
    }
    return buf.toString();
  }

  private static int margin = 6;

  private static void resetBounds(){
    originX = 0;
    originY = MenuScreen.header.height + 2 * GameController.defaultFont.lineHeight + 2;
    width = GameController.screenWidth;
    height = GameController.screenHeight - MenuScreen.header.height - 2 * GameController.defaultFont.lineHeight - 4 - GameController.defaultFont.lineHeight;
    margin = edgeLeft.width + 4;
  }

  private static void layoutList(){
    int arrowOffset = MenuScreen.arrowUp.height;
    itemHeight = MenuController.currentScreen == 9 ? MenuScreen.frameTiles[0].height : GameController.defaultFont.lineHeight + MenuScreen.cornerTopLeft.height + 6;
    resetBounds();
    originY += arrowOffset;
    height -= arrowOffset;
    int rows = MenuScreen.height / (MenuScreen.itemHeight + 10);
    int space = MenuScreen.height % (MenuScreen.itemHeight + 10);
    int numItems = items.length;
    if(rows > numItems){
      originY += (rows - numItems) * ((MenuScreen.itemHeight + 10) / 2);
      height -= (rows - numItems) * (MenuScreen.itemHeight + 10);
    }
    originY += space / 2;
    height -= space;
    if(MenuScreen.message != null)
      rows--;
    visibleCount = Math.min(numItems, rows);
    scrollOffset = 0;
  }

  // sets the layout for text wrapped menus
  private static void layoutWrapped(String s){
    resetBounds();
    int arrowOffset = arrowUp.height;
    originY += arrowOffset;
    height -= arrowOffset * 2;
    if (s != null) {
      wrappedText = GameController.secondaryFont.wrapText(s, getTextWidth());
      visibleCount = Math.min(wrappedText[1].length, getTextHeight() / getLineHeight());
      maxScroll = wrappedText[1].length - visibleCount + 1;
      scrollOffset = 0;
      //recalculate text width + spritewidth
      int panelWidth, panelHeight;
      if((flags & 0x40) != 0){
        panelWidth = 0;
        for(int i = 0; i < wrappedText[3].length; i++)
          panelWidth = Math.max(wrappedText[3][i], panelWidth);
        if(sprites != null)
          panelWidth += sprites[0].width + 3;
      } else
        panelWidth = width;
      panelHeight = visibleCount * getLineHeight();
      resize(panelWidth + 2 * margin, panelHeight + 2 * margin);
    }
  }
  
  // returns the current selected item index
  public static int getSelectedIndex(){
    return selectedIndex;
  }
  
  // returns the current selected item's text
  public static String getSelectedItem(){
    return items[selectedIndex];
  }
  
  // sets the current selected item index, adjusting scolling if necessary
  public static void setSelectedIndex(int index){
    if(mode == MENU_STOREFRONT){
      final int firstvisibleitemordisabled = selectedIndex == scrollOffset ? (selectedIndex > index ? 1 : 0) : 0;
      final int lastvisibleitemordisabled =  selectedIndex == (scrollOffset + visibleCount) -1 ? (selectedIndex < index || visibleCount == 1 ? 1 : 0) : 0;
      boolean scroll = (Math.abs(selectedIndex - index) > 1 || firstvisibleitemordisabled == 1 || lastvisibleitemordisabled==1);
      selectedIndex = (index + items.length) % items.length;
      if(scroll){
        if(selectedIndex >= visibleCount)
          scrollOffset = selectedIndex - visibleCount + 1;
        else{
          if(selectedIndex == 0)
            scrollOffset = 0;
          else
            scrollOffset = Math.max(--scrollOffset,0);
        }
      }
    }
    if(GameController.phase == 5)
      GameController.setSoftkeyLabels(selectedIndex == 0 ? 6 : 3);
  }
  // helper scroll method
  private static void moveSelection(int increment){
    setSelectedIndex(selectedIndex + increment);
  }
  
  // updates the text displayed on this menu's buttons
  public static void setItems(String[] text){
    items = text;
    refresh();
  }

  // event handler
  public static boolean handleEvent(int type, int param, Object object){
    if(!active) return false;
    boolean result = false;
    switch(type){
      case -2000000013: // layout invalidated
        refresh();
        result = true;
        break;

      case -2000000010: // paint
        paint((Graphics)object);
        break;

      case -2000000009: // update, param is the frame time
        handleKey(param);
        break;

      case -2000000008:
      case -2000000007:
        reset(2000000000);
        break;

      case -2000000006: // load resources
        if(!MenuScreen.resourcesLoaded){
          MenuScreen.backgroundTile = ChunkLoader.loadResource(1644364162);
          MenuScreen.header = ChunkLoader.loadResource(1644364163);
          MenuScreen.arrowUp = ChunkLoader.loadResource(1644364164);
          MenuScreen.arrowDown = ChunkLoader.loadResource(1644364165);
          // panels
          MenuScreen.edgeTop = ChunkLoader.loadResource(1644364171);
          MenuScreen.edgeLeft = ChunkLoader.loadResource(1644364169);
          MenuScreen.edgeBottom = ChunkLoader.loadResource(1644364168);
          MenuScreen.edgeRight = ChunkLoader.loadResource(1644364170);
          MenuScreen.cornerTopLeft = ChunkLoader.loadResource(1644364174);
          MenuScreen.cornerTopRight = ChunkLoader.loadResource(1644364175);
          MenuScreen.cornerBottomLeft = ChunkLoader.loadResource(1644364172);
          MenuScreen.cornerBottomRight = ChunkLoader.loadResource(1644364173);
          MenuScreen.selector = ChunkLoader.loadResource(1644364176);
          GameController.defaultFont = new BitmapFont(1107296778, 1124073993);
          GameController.secondaryFont = new BitmapFont(1107296780, 1124073995);
          MenuScreen.resourcesLoaded = true;
        }
        break;

      case -2000000003: // response array
        if(mode == MENU_SCROLL_TEXT){
          MenuScreen.values = (int[])object;
          result = true;
        }
        break;
    }
    return result;
  }

  // handles input
  private static void handleKey(int frameTime){
    boolean up = GameController.consumeInputFlag(256), down = GameController.consumeInputFlag(128);
    if(up || down)
      MenuScreen.needsRepaint = true;
    switch(mode){
      case MENU_STOREFRONT:
        if(MenuScreen.animating){
          MenuScreen.needsRepaint = true;
          MenuScreen.animTime += frameTime;
          if(MenuScreen.animTime > 5000)
            MenuScreen.animating = false;
        }
        if(up)
          moveSelection(-1);
        else if(down)
          moveSelection(1);
        break;

      case MENU_SOFTKEYS:
      case MENU_SMALL_TEXT_LIST:
      case MENU_TEXT_AND_SPRITE: {
          int step = 1;
          if (MenuScreen.mode == MenuScreen.MENU_SMALL_TEXT_LIST) {
            //double step
            step = 2;
          }
          if (up)
            MenuScreen.scrollOffset = Math.max(0, MenuScreen.scrollOffset - step);
          else if (down)
            MenuScreen.scrollOffset = Math.min(MenuScreen.scrollOffset + step, MenuScreen.maxScroll - 1);
          break;
        }
      case MENU_ANIMATION:
        // either start the timer or tick it
        if(!Timers.isActive(0))
          Timers.start(0, MenuScreen.values[0]);
        else if(Timers.tick(0, frameTime))
          MenuScreen.mode = -2000000000;
        break;
    }
  }

  // renderer
  private static void paint(Graphics g){
    if(!MenuScreen.needsRepaint) return;
    final int originX = MenuScreen.originX, originY = MenuScreen.originY, width = MenuScreen.width;
    g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
    switch(mode){
      case MENU_STOREFRONT:
        paintBackground(g, true);
        paintList(g);
        break;

      case MENU_SOFTKEYS:
      case MENU_SMALL_TEXT_LIST:
        paintBackground(g, true);
        paintWrapped(g);
        break;

      case MENU_SCROLL_TEXT: {
        GameController.defaultFont.drawString(g, GameFlow.contentLabel, originX + width / 2, originY - GameController.defaultFont.lineHeight - 2, Graphics.HCENTER | Graphics.TOP);
        // five dots, the highlighted one advances every three frames
        final int xpos = (GameController.screenWidth - 25 - 40) >> 1;
        for(int i = 0; i < 5; i++){
          g.setColor(frame / 3 == i ? 0xF69900 : 0xFFFFFF);
          g.drawArc(xpos + i * 15, originY + 5, 5, 5, 0, 360);
        }
        frame = (frame + 1) % 15;
        MenuScreen.needsRepaint = true;
        return;
      }

      case MENU_ANIMATION: {
        if(GameFlow.frameIdx == 0)
          ScreenFill.fillScreen(g, 0xFFFFFF);
        else if(GameFlow.frameIdx == 1)
          ScreenFill.fillScreen(g, 0x000000);
        sprites[0].draw(g, originX, originY, Graphics.TOP | Graphics.LEFT);
        if(GameController.demoMode && GameFlow.frameIdx == 1){
          int y = GameController.screenHeight - 3 * GameController.defaultFont.lineHeight;
          GameController.defaultFont.drawString(g, GameController.demoHint, GameController.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
        break;
      }
      case MENU_TEXT_AND_SPRITE:
        paintDetail(g);
        break;
    }
    MenuScreen.needsRepaint = false;
  }
  
  private static void paintBackground(Graphics g, boolean drawText){
    if(backgroundTile != null){
      for(int y = 0; y < GameController.screenHeight; y += MenuScreen.backgroundTile.height)
        for(int x = 0; x < GameController.screenWidth; x += MenuScreen.backgroundTile.width)
          MenuScreen.backgroundTile.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }
    MenuScreen.header.draw(g, GameController.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
    if(drawText && MenuScreen.title != null)
      GameController.defaultFont.drawString(g, MenuScreen.title, GameController.screenWidth >> 1, MenuScreen.header.height + GameController.defaultFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
  }

  private static void paintDetail(Graphics g){
    final int margin = MenuScreen.margin;
    final int regionWidth = GameController.screenWidth - 2 * margin;

    // background
    ScreenFill.fillScreen(g, 0x0032C1);
    // header/title
    g.setColor(0xFFFFFF);
    int y = GameController.screenHeight > 149 ? 2 * GameController.defaultFont.lineHeight : 2;
    if(MenuScreen.title != null)
      GameController.defaultFont.drawString(g, MenuScreen.title, GameController.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);


    y += 2 * margin;
    // message
    if(MenuScreen.message != null){
      GameController.secondaryFont.drawString(g, MenuScreen.message, GameController.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
      y += getLineHeight();
    }
    // sprite
    boolean hasImage = false;
    if(MenuScreen.sprites != null && MenuScreen.sprites.length > 0){
      int spriteY = (GameController.screenHeight >> 1) - (MenuScreen.sprites[0].height >> 2);
      // adjust the image location to make sure it all fits on the screen
      int overflow = spriteY + (getLineHeight() * 2) + ((MenuScreen.sprites[0].height >> 1) + margin)
              + (getLineHeight() * visibleCount) - (GameController.screenHeight - 10);
      if(overflow > 0)
        spriteY -= overflow;
      if(spriteY - (MenuScreen.sprites[0].height >> 2) >= y){
        hasImage = true;
        MenuScreen.sprites[0].draw(g, GameController.screenWidth >> 1, spriteY, Graphics.VCENTER | Graphics.HCENTER);
        y = spriteY + (MenuScreen.sprites[0].height >> 1) + margin;
      }
      // sprite was drawn or not, either way we have to draw our item text if its not null
      if(MenuScreen.items.length > 1 && MenuScreen.items[1] != null){
        if(!hasImage)
          y += getLineHeight();
        GameController.secondaryFont.drawString(g, MenuScreen.items[1], GameController.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
      }
    } else if(MenuScreen.items.length > 1 && MenuScreen.items[1] != null){
      // no sprite, but item in secondary font
      y += getLineHeight();
      GameController.secondaryFont.drawString(g, MenuScreen.items[1], GameController.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }
    y += 2 * getLineHeight();
    if(!hasImage)
      y += getLineHeight();
    // arrows
    if(MenuScreen.scrollOffset > 0){
      int yPos = y - MenuScreen.arrowUp.height - (getLineHeight() >> 1);
      MenuScreen.arrowUp.draw(g, GameController.screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
    }
    if(MenuScreen.scrollOffset < MenuScreen.maxScroll - 1){
      int yPos = y + visibleCount * getLineHeight();
      MenuScreen.arrowDown.draw(g, GameController.screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
    }
    for(int i = MenuScreen.scrollOffset; i < MenuScreen.scrollOffset + MenuScreen.visibleCount; i++){
      int offset = 0;
      int lineOffset = margin;
      int align;
      switch(MenuScreen.wrappedText[0][MenuScreen.wrappedText[1][i]]){
        case '\u000b':
          align = Graphics.TOP | Graphics.HCENTER;
          lineOffset = margin + regionWidth / 2 - 2 * (regionWidth % 2);
          offset = 1;
          break;

        case '\f':
          align = Graphics.TOP | Graphics.RIGHT;
          lineOffset += getTextWidth();
          offset = 1;
          break;

        default:
          align = Graphics.TOP | Graphics.HCENTER;
          lineOffset = margin + regionWidth / 2 - 2 * (regionWidth % 2);
          break;
      }
      GameController.secondaryFont.drawCharsClipped(g, MenuScreen.wrappedText[0], MenuScreen.wrappedText[1][i] + offset, MenuScreen.wrappedText[2][i] - offset, lineOffset, y + MenuScreen.extraSpacing / 2, margin, y, regionWidth, GameController.screenHeight - margin, align);
      y += getLineHeight();
    }
  }

  private static void paintPanel(Graphics g, int x, int y, int width, int height, int color, int type){
    if (GameController.gameState == 1 && GameController.phase == 9) {
      int offset = type;
      if (GameWorld.gameMode == 1)
        offset = type + 1;
      if (GameWorld.gameMode == 2)
        offset = type + 1;
      FrameImage frame = color == 0x7F7F7F ? MenuScreen.disabledCursor : MenuScreen.frameTiles[offset];
      frame.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
      if (type == MenuScreen.selectedIndex) {
        if (!MenuScreen.animating || MenuScreen.animTime / 500 % 2 == 0) {
          MenuScreen.cursor.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
      return;
    }
    g.setColor(color);
    // background
    g.fillRect(x + MenuScreen.cornerTopLeft.width / 2, y + MenuScreen.cornerTopLeft.height / 2, width - MenuScreen.cornerTopLeft.width, height - MenuScreen.cornerTopLeft.height);
    // edges
    for(int ex = x + MenuScreen.cornerTopLeft.width, ey = y; ex < x + width - MenuScreen.cornerTopLeft.width; ex += MenuScreen.edgeTop.width)
      MenuScreen.edgeTop.draw(g, ex, ey, Graphics.TOP | Graphics.LEFT);
    for(int ex = x + MenuScreen.cornerTopLeft.width, ey = y + height - MenuScreen.edgeBottom.height; ex < x + width - MenuScreen.cornerBottomRight.width; ex += MenuScreen.edgeBottom.width)
      MenuScreen.edgeBottom.draw(g, ex, ey, Graphics.TOP | Graphics.LEFT);
    for(int ex = x, ey = y, prev = MenuScreen.cornerTopLeft.height; ey + prev < y + height - MenuScreen.cornerTopLeft.height; ey += prev, prev = MenuScreen.edgeLeft.height)
      MenuScreen.edgeLeft.draw(g, ex, ey + prev, Graphics.TOP | Graphics.LEFT);
    for(int ex = x + width - MenuScreen.edgeRight.width, ey = y, prev = MenuScreen.cornerTopRight.height; ey + prev < y + height - MenuScreen.cornerBottomRight.height; ey += prev, prev = MenuScreen.edgeRight.height)
      MenuScreen.edgeRight.draw(g, ex, ey + prev, Graphics.TOP | Graphics.LEFT);
    // corners
    MenuScreen.cornerTopLeft.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    MenuScreen.cornerTopRight.draw(g, x + width - MenuScreen.cornerTopRight.width, y, Graphics.TOP | Graphics.LEFT);
    MenuScreen.cornerBottomRight.draw(g, x + width - MenuScreen.cornerBottomRight.width, y + height - MenuScreen.cornerBottomRight.height, Graphics.TOP | Graphics.LEFT);
    MenuScreen.cornerBottomLeft.draw(g, x, y + height - MenuScreen.cornerBottomLeft.height, Graphics.TOP | Graphics.LEFT);

  }

  private static int getTextWidth(){
    return MenuScreen.width - (margin << 1);
  }
  
  private static int getTextHeight(){
    return MenuScreen.height - (margin << 1);
  }
  
  private static int getLineHeight(){
    return GameController.defaultFont.lineHeight + extraSpacing;
  }
  
  private static void paintList(Graphics g){
    int x = MenuScreen.originX, y = MenuScreen.originY, columnWidth = MenuScreen.width;

    if (MenuScreen.message != null) {
      y += 5;
      GameController.secondaryFont.drawString(g, MenuScreen.message, GameController.screenWidth >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
      y += MenuScreen.itemHeight + 5;
    }
    // arrow up
    if(MenuScreen.items.length > MenuScreen.visibleCount){
      int arrowY = y - MenuScreen.arrowDown.height - 2;
      MenuScreen.arrowUp.draw(g, columnWidth >> 1, arrowY, Graphics.TOP | Graphics.HCENTER);
    }
    // draw each button
    int panelOffset = Math.max((columnWidth - MenuScreen.itemWidth) / 2, MenuScreen.selector.width);
    if(MenuScreen.selector.width + MenuScreen.itemWidth > columnWidth)
      panelOffset = (columnWidth - MenuScreen.itemWidth) >> 1;

    for(int i = MenuScreen.scrollOffset; i < MenuScreen.scrollOffset + MenuScreen.visibleCount; i++){
      int bgcolor = 0x0032C1;
      if(i == MenuScreen.selectedIndex){
        if(MenuScreen.selector.width + MenuScreen.itemWidth <= columnWidth){
          int selectorX = x + panelOffset - 1 - MenuScreen.selector.width;
          int selectorY = y + ((MenuScreen.itemHeight - MenuScreen.selector.height) >> 1);
          MenuScreen.selector.draw(g, selectorX, selectorY, Graphics.TOP | Graphics.LEFT);
        }
        bgcolor = MenuScreen.itemEnabled != null && !MenuScreen.itemEnabled[i] ? 0x7F7F7F : 0x910731;
      } else
      if(itemEnabled != null){
        if(!itemEnabled[i] || MenuController.isVisibleItem(items[i]))
          bgcolor = 0x7F7F7F;
      } else
      if(items[i] == GameController.upsellHeader)
        bgcolor = 0x19C119;
      else
      if(MenuController.isVisibleItem(items[i]))
        bgcolor = 0x7F7F7F;
      else
        bgcolor = 0x0032C1;
      paintPanel(g, x + panelOffset, y, MenuScreen.itemWidth, MenuScreen.itemHeight, bgcolor, i);
      // item string
      int align = Graphics.HCENTER | Graphics.TOP;
      int xStrings = x + panelOffset + MenuScreen.itemWidth / 2;
      if (GameController.gameState == 1 && GameController.phase == 9) {
        align = Graphics.TOP | Graphics.LEFT;
        xStrings = x + panelOffset + 2;
      }
      g.setColor(0xFFFFFF);
      GameController.defaultFont.drawString(g, MenuScreen.items[i], xStrings, y + (MenuScreen.itemHeight - GameController.defaultFont.lineHeight) / 2, align);
      y += MenuScreen.itemHeight + 10;
    }
    if(MenuScreen.items.length > MenuScreen.visibleCount){
      int arrowY = y - 10 + 2;
      MenuScreen.arrowDown.draw(g, columnWidth >> 1, arrowY, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private static void paintWrapped(Graphics g){
    final int margin = MenuScreen.margin;
    int x = MenuScreen.originX, y = MenuScreen.originY, width = MenuScreen.width, height = MenuScreen.height;
    // draw the area
    if(MenuScreen.wrappedText == null) return;
    int arrowHeight = MenuScreen.arrowUp.height;
    //draw border a bit bigger
    paintPanel(g, x + 2, y - arrowHeight, width - 4, height + 2 * arrowHeight, 0, 0);

    // up arrow
    if(MenuScreen.scrollOffset > 0){
      int arrowY = y - arrowHeight + MenuScreen.edgeTop.height;
      MenuScreen.arrowUp.draw(g, width >> 1, arrowY, Graphics.TOP | Graphics.HCENTER);
    }
    // down arrow
    if(MenuScreen.scrollOffset < MenuScreen.maxScroll - 1){
      int arrowY = y + height - MenuScreen.edgeBottom.height;
      MenuScreen.arrowDown.draw(g, width >> 1, arrowY, Graphics.TOP | Graphics.HCENTER);
    }
    g.setColor(0xFFFFFF);
    y += margin;
    if(MenuScreen.message != null){
      GameController.secondaryFont.drawCharsClipped(g, MenuScreen.wrappedText[0], MenuScreen.wrappedText[1][0] + 1, MenuScreen.wrappedText[2][0] - 1, GameController.screenWidth >> 1, y + MenuScreen.extraSpacing / 2, x, y - margin, width, height, Graphics.TOP | Graphics.HCENTER);
      y += getLineHeight();
    }
    for(int i = MenuScreen.scrollOffset; i < MenuScreen.scrollOffset + MenuScreen.visibleCount; i++){
      if(MenuScreen.message != null && i == MenuScreen.scrollOffset){
        if(i == 0)
          continue;
        else{
          i++;
        }
      } else {
        int align = Graphics.TOP | Graphics.LEFT;
        int offset = 0;
        int lineOffset = x + margin;
        switch(MenuScreen.wrappedText[0][MenuScreen.wrappedText[1][i]]){
          case '\u000b':
            align = Graphics.TOP | Graphics.HCENTER;
            lineOffset = x + width / 2 - 2 * (width % 2);
            offset = 1;
            break;

          case '\f':
            align = Graphics.TOP | Graphics.RIGHT;
            lineOffset += getTextWidth();
            offset = 1;
            break;

          default:
            break;
        }
        GameController.secondaryFont.drawCharsClipped(g, MenuScreen.wrappedText[0], MenuScreen.wrappedText[1][i] + offset, MenuScreen.wrappedText[2][i] - offset, lineOffset, y + MenuScreen.extraSpacing / 2, x, y - margin, width, height, align);
      }
      y += getLineHeight();
    }
  }

  // sets the bounds and alignment for this menu and performs a relayout if necessary
  public static void setBounds(int bX, int bY, int bWidth, int bHeight, int bFlags){
    MenuScreen.originX = bX; MenuScreen.originY = bY; MenuScreen.width = bWidth; MenuScreen.height = bHeight; MenuScreen.flags = bFlags;
    alignHorizontal(MenuScreen.originX, MenuScreen.width, GameController.screenWidth, (MenuScreen.flags & 0x10) != 0, (MenuScreen.flags & 2) != 0, (MenuScreen.flags & 0x100) != 0, (MenuScreen.flags & 0x40) != 0);
    MenuScreen.originX = viewportScratch[0]; MenuScreen.width = viewportScratch[1];
    alignHorizontal(MenuScreen.originY, MenuScreen.height, GameController.screenHeight, (MenuScreen.flags & 0x20) != 0, (MenuScreen.flags & 8) != 0, (MenuScreen.flags & 0x200) != 0, (MenuScreen.flags & 0x80) != 0);
    MenuScreen.originY = viewportScratch[0]; MenuScreen.height = viewportScratch[1];
    handleEvent(-2000000013, 0, null);
  }
  
  // sizes the menu box to fit its content, aligned according to the flags
  private static void resize(int bWidth, int bHeight){
    alignVertical(MenuScreen.originX, MenuScreen.width, bWidth, (flags & 0x10) != 0, (flags & 2) != 0, (flags & 0x40) != 0);
    MenuScreen.originX = viewportScratch[0]; MenuScreen.width = viewportScratch[1];
    alignVertical(MenuScreen.originY, MenuScreen.height, bHeight, (MenuScreen.flags & 0x20) != 0, (MenuScreen.flags & 8) != 0, (MenuScreen.flags & 0x80) != 0);
    MenuScreen.originY = viewportScratch[0]; MenuScreen.height = viewportScratch[1];
    flags = 0;
  }

  private static void alignHorizontal(int position, int size, int relativeto, boolean usecenter, boolean useedge, boolean scaleOrLimitSize, boolean relativeSize){
    if(scaleOrLimitSize || relativeSize)
      size = usecenter ? relativeto : (useedge ? position : relativeto - position);
    if(usecenter)
      position -= (size / 2);
    else if(useedge)
      position -= size;
    viewportScratch[0] = position;
    viewportScratch[1] = size;
  }
  
  private static void alignVertical(int position, int size, int relativeto, boolean usecenter, boolean useedge, boolean scaleOrLimitSize){
    if(scaleOrLimitSize){
      if(usecenter)
        position += ((size - relativeto) / 2);
      else if(useedge)
        position += (size - relativeto);
      size = relativeto;
    }
    viewportScratch[0] = position;
    viewportScratch[1] = size;
  }
}
