/** Pays for one stat upgrade, applies it to the selected character and closes the dialog. */
final class TickTask implements Command2 {
  public final void execute() {
    RaceGame.money -= RaceGame.upgradeValue;
    switch (RaceGame.statIndex) {
      case 0:
        Hero.baseDamage[RaceGame.selectedChar]++;
        break;
      case 1:
        Hero.forwardDamage[RaceGame.selectedChar]++;
        break;
      case 2:
        Hero.upDamage[RaceGame.selectedChar]++;
        break;
      case 3:
        Hero.backDamage[RaceGame.selectedChar]++;
        break;
      case 4:
        Hero.knockback[RaceGame.selectedChar]--;
    }

    RaceGame.sendStats();
    GameCanvas.hideDialog();
  }
}
