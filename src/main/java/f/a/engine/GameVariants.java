package f.a.engine;

/** The 10x10 draughts variants that Draughts plays and EngineSearch searches. */
public final class GameVariants {
    public enum Variant { ScanNormal, ScanFrisian, ScanKiller, ScanAnti, ScanBT }
}
