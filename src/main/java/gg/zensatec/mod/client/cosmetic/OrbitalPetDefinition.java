/*
 * Holds a fixed catalogue of pet cosmetics, each pairing a cosmetic id with four placement and
 * scale numbers and a table of per-animation durations. Every entry is built once as a public
 * constant and then indexed by its id in a private immutable map. Callers resolve a pet with
 * forCosmetic and read its timings with the two-argument animationSeconds, which falls back to a
 * caller-supplied value for unlisted names. The constants must be initialised before that map, and
 * the textual order of the static fields ensures this.
 */
package gg.zensatec.mod.client.cosmetic;

import java.util.Map;

/**
 * An immutable value whose components are set only through the canonical constructor.
 * animationSeconds maps an animation name to a float, and the record exposes that map through its
 * generated accessor alongside the two-argument lookup further down. The constants below build it
 * with Map.of, so their tables cannot be modified and hold no null keys or values.
 */
public record OrbitalPetDefinition(
        String cosmeticId,
        float sideOffset,
        float backOffset,
        float renderScale,
        float teleportDistance,
        Map<String, Float> animationSeconds) {

    /**
     * Every constant in this list uses sideOffset 0.78, backOffset 0.92, renderScale 0.58 and
     * teleportDistance 12.0. They differ only in id and, for a few, in their timings. Most use
     * idle 0.48, walk 0.64, run 0.32 and sit 1.00, so for them run is half as long as walk.
     */
    public static final OrbitalPetDefinition BISON = new OrbitalPetDefinition(
            "pet_bison", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition CAMEL = new OrbitalPetDefinition(
            "pet_camel", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition CAPYBARA = new OrbitalPetDefinition(
            "pet_capybara", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition CHEETAH = new OrbitalPetDefinition(
            "pet_cheetah", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition CHINCHILLA = new OrbitalPetDefinition(
            "pet_chinchilla", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    /**
     * Differs from the common timings only in run, which equals walk at 0.64 instead of 0.32.
     */
    public static final OrbitalPetDefinition TORTOISE = new OrbitalPetDefinition(
            "pet_desert_tortoise", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.64f, "sit", 1.00f));

    public static final OrbitalPetDefinition ELEPHANT = new OrbitalPetDefinition(
            "pet_elephant", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition GAZELLE = new OrbitalPetDefinition(
            "pet_gazelle", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition GORILLA = new OrbitalPetDefinition(
            "pet_gorilla", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition KOALA = new OrbitalPetDefinition(
            "pet_koala", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition KOMODO_DRAGON = new OrbitalPetDefinition(
            "pet_komodo_dragon", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition LEOPARD = new OrbitalPetDefinition(
            "pet_leopard", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition LEOPARD_SNOW = new OrbitalPetDefinition(
            "pet_snow_leopard", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition LION = new OrbitalPetDefinition(
            "pet_lion", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition LIONESS = new OrbitalPetDefinition(
            "pet_lioness", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition ORANGUTAN = new OrbitalPetDefinition(
            "pet_orangutan", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition RED_PANDA = new OrbitalPetDefinition(
            "pet_red_panda", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition RHINO = new OrbitalPetDefinition(
            "pet_rhino", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    /**
     * Like the tortoise, run is 0.64, the same as walk, rather than the usual 0.32.
     */
    public static final OrbitalPetDefinition SLOTH = new OrbitalPetDefinition(
            "pet_sloth", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.64f, "sit", 1.00f));

    public static final OrbitalPetDefinition TIGER = new OrbitalPetDefinition(
            "pet_tiger", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition ZEBRA = new OrbitalPetDefinition(
            "pet_zebra", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition BLACK_BEAR = new OrbitalPetDefinition(
            "pet_black_bear", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition BROWN_BEAR = new OrbitalPetDefinition(
            "pet_brown_bear", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition DRAGON_BLACK = new OrbitalPetDefinition(
            "pet_dragon_black", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition DRAGON_GREEN = new OrbitalPetDefinition(
            "pet_dragon_green", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition DRAGON_RED = new OrbitalPetDefinition(
            "pet_dragon_red", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition DRAGON_SILVER = new OrbitalPetDefinition(
            "pet_dragon_silver", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition FOX_ARCTIC = new OrbitalPetDefinition(
            "pet_arctic_fox", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition FOX_FENNEC = new OrbitalPetDefinition(
            "pet_fennec_fox", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition FOX_RED = new OrbitalPetDefinition(
            "pet_red_fox", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition FOX_SILVER = new OrbitalPetDefinition(
            "pet_silver_fox", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition GRIFFIN = new OrbitalPetDefinition(
            "pet_griffin", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    /**
     * The one entry whose four listed animations all share a single value, 1.92, so switching
     * between idle, walk, run and sit never changes the duration read for it.
     */
    public static final OrbitalPetDefinition HIPPOCAMPUS = new OrbitalPetDefinition(
            "pet_hippocampus", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 1.92f, "walk", 1.92f, "run", 1.92f, "sit", 1.92f));

    public static final OrbitalPetDefinition HIPPOGRIFF = new OrbitalPetDefinition(
            "pet_hippogriff", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition JACKALOPE = new OrbitalPetDefinition(
            "pet_jackalope", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition KITSUNE = new OrbitalPetDefinition(
            "pet_kitsune", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition KITSUNE_2 = new OrbitalPetDefinition(
            "pet_kitsune_2", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition PANDA_BEAR = new OrbitalPetDefinition(
            "pet_panda_bear", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition PEGASUS = new OrbitalPetDefinition(
            "pet_pegasus", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition PEGASUS_2 = new OrbitalPetDefinition(
            "pet_pegasus_2", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition POLAR_BEAR = new OrbitalPetDefinition(
            "pet_polar_bear", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    public static final OrbitalPetDefinition UNICORN = new OrbitalPetDefinition(
            "pet_unicorn", 0.78f, 0.92f, 0.58f, 12.0f,
            Map.of("idle", 0.48f, "walk", 0.64f, "run", 0.32f, "sit", 1.00f));

    /**
     * Maps each cosmetic id to its definition. A new pet needs both a constant above and an entry
     * here, or forCosmetic returns null for it. Map.ofEntries throws IllegalArgumentException on
     * duplicate keys, so two constants sharing an id would make class initialisation fail. This
     * field must stay below the constants, because its entries read them and static fields are
     * initialised in textual order.
     */
    private static final Map<String, OrbitalPetDefinition> ALL = Map.ofEntries(
            Map.entry(BISON.cosmeticId(), BISON),
            Map.entry(CAMEL.cosmeticId(), CAMEL),
            Map.entry(CAPYBARA.cosmeticId(), CAPYBARA),
            Map.entry(CHEETAH.cosmeticId(), CHEETAH),
            Map.entry(CHINCHILLA.cosmeticId(), CHINCHILLA),
            Map.entry(TORTOISE.cosmeticId(), TORTOISE),
            Map.entry(ELEPHANT.cosmeticId(), ELEPHANT),
            Map.entry(GAZELLE.cosmeticId(), GAZELLE),
            Map.entry(GORILLA.cosmeticId(), GORILLA),
            Map.entry(KOALA.cosmeticId(), KOALA),
            Map.entry(KOMODO_DRAGON.cosmeticId(), KOMODO_DRAGON),
            Map.entry(LEOPARD.cosmeticId(), LEOPARD),
            Map.entry(LEOPARD_SNOW.cosmeticId(), LEOPARD_SNOW),
            Map.entry(LION.cosmeticId(), LION),
            Map.entry(LIONESS.cosmeticId(), LIONESS),
            Map.entry(ORANGUTAN.cosmeticId(), ORANGUTAN),
            Map.entry(RED_PANDA.cosmeticId(), RED_PANDA),
            Map.entry(RHINO.cosmeticId(), RHINO),
            Map.entry(SLOTH.cosmeticId(), SLOTH),
            Map.entry(TIGER.cosmeticId(), TIGER),
            Map.entry(ZEBRA.cosmeticId(), ZEBRA),
            Map.entry(BLACK_BEAR.cosmeticId(), BLACK_BEAR),
            Map.entry(BROWN_BEAR.cosmeticId(), BROWN_BEAR),
            Map.entry(DRAGON_BLACK.cosmeticId(), DRAGON_BLACK),
            Map.entry(DRAGON_GREEN.cosmeticId(), DRAGON_GREEN),
            Map.entry(DRAGON_RED.cosmeticId(), DRAGON_RED),
            Map.entry(DRAGON_SILVER.cosmeticId(), DRAGON_SILVER),
            Map.entry(FOX_ARCTIC.cosmeticId(), FOX_ARCTIC),
            Map.entry(FOX_FENNEC.cosmeticId(), FOX_FENNEC),
            Map.entry(FOX_RED.cosmeticId(), FOX_RED),
            Map.entry(FOX_SILVER.cosmeticId(), FOX_SILVER),
            Map.entry(GRIFFIN.cosmeticId(), GRIFFIN),
            Map.entry(HIPPOCAMPUS.cosmeticId(), HIPPOCAMPUS),
            Map.entry(HIPPOGRIFF.cosmeticId(), HIPPOGRIFF),
            Map.entry(JACKALOPE.cosmeticId(), JACKALOPE),
            Map.entry(KITSUNE.cosmeticId(), KITSUNE),
            Map.entry(KITSUNE_2.cosmeticId(), KITSUNE_2),
            Map.entry(PANDA_BEAR.cosmeticId(), PANDA_BEAR),
            Map.entry(PEGASUS.cosmeticId(), PEGASUS),
            Map.entry(PEGASUS_2.cosmeticId(), PEGASUS_2),
            Map.entry(POLAR_BEAR.cosmeticId(), POLAR_BEAR),
            Map.entry(UNICORN.cosmeticId(), UNICORN));

    /**
     * Returns the definition for an id, or null when the id is null or matches no entry. The
     * explicit null check matters because the immutable map built by Map.ofEntries can throw
     * NullPointerException on a null key lookup instead of returning null. For example,
     * forCosmetic("pet_lion") yields LION, while forCosmetic("lion") yields null because keys must
     * match the full id string exactly.
     */
    public static OrbitalPetDefinition forCosmetic(String id) {
        return id == null ? null : ALL.get(id);
    }

    /**
     * Looks up a duration by animation name and returns fallback for any name the table lacks, so
     * callers choose their own default rather than getting null. For BISON,
     * animationSeconds("run", 1f) gives 0.32, while animationSeconds("swim", 1f) gives 1.0 because
     * "swim" is not one of the four listed names.
     */
    public float animationSeconds(String name, float fallback) {
        return animationSeconds.getOrDefault(name, fallback);
    }
}
