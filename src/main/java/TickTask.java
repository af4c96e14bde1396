/** Pays for one stat upgrade, applies it to the selected character and closes the dialog. */
final class TickTask implements Command2 {
  public final void execute() {
    // Stats 0-3 rise by one and stat 4 falls by one. Any other index only takes the money.
    RaceGame.money -= RaceGame.upgradeValue;
    switch (RaceGame.statIndex) {
      case 0:
        Hero.flatSpeed[RaceGame.selectedChar]++;
        break;
      case 1:
        Hero.roughSpeed[RaceGame.selectedChar]++;
        break;
      case 2:
        Hero.mudSpeed[RaceGame.selectedChar]++;
        break;
      case 3:
        Hero.waterSpeed[RaceGame.selectedChar]++;
        break;
      case 4:
        Hero.jumpSpeed[RaceGame.selectedChar]--;
    }

    RaceGame.sendStats();
    GameCanvas.hideDialog();
  }
}
