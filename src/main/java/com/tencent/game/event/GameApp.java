package com.tencent.game.event;

/**
 * The one application object, through which the event rules reach the tab helper.
 */
class GameApp {
    static final GameApp instance = new GameApp();

    final TabHelper tabHelper = new TabHelper();
}
