/*
 * Builds the fixed catalogue of emoji choices. The single static method creates a fresh list on
 * every call and fills it with 21 entries, each pairing a lowercase name with a drawable resource
 * and the flag false.
 */
package com.telrivan.missions.utils;

import com.telrivan.missions.R;
import com.telrivan.missions.models.EmojiItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the list of all selectable emojis
 */
public class EmojiItems {

    /**
     * Returns a new ArrayList on each call, so a caller may change entries or their flags without
     * affecting lists handed to other callers. The order of the adds below is the order callers
     * see.
     */
    public static List<EmojiItemModel> getAllEmojis() {
        List<EmojiItemModel> emojiItemModels = new ArrayList<>();

        // Every entry passes false as the third argument, and the entries run in alphabetical
        // order of their names, from afraid to worried.
        emojiItemModels.add(new EmojiItemModel("afraid", R.drawable.ic_emoji_afraid, false));
        emojiItemModels.add(new EmojiItemModel("angry", R.drawable.ic_emoji_angry, false));
        emojiItemModels.add(new EmojiItemModel("confused", R.drawable.ic_emoji_confused, false));
        emojiItemModels.add(new EmojiItemModel("cool", R.drawable.ic_emoji_cool, false));
        emojiItemModels.add(new EmojiItemModel("cry", R.drawable.ic_emoji_cry, false));
        emojiItemModels.add(new EmojiItemModel("excited", R.drawable.ic_emoji_excited, false));
        emojiItemModels.add(new EmojiItemModel("frown", R.drawable.ic_emoji_frown, false));
        emojiItemModels.add(new EmojiItemModel("grin", R.drawable.ic_emoji_grin, false));
        emojiItemModels.add(new EmojiItemModel("hipster", R.drawable.ic_emoji_hipstar, false));
        emojiItemModels.add(new EmojiItemModel("hushed", R.drawable.ic_emoji_hushed, false));
        emojiItemModels.add(new EmojiItemModel("neutral", R.drawable.ic_emoji_neutral, false));
        emojiItemModels.add(new EmojiItemModel("playful", R.drawable.ic_emoji_playful, false));
        emojiItemModels.add(new EmojiItemModel("shocked", R.drawable.ic_emoji_shocked, false));
        emojiItemModels.add(new EmojiItemModel("sinister", R.drawable.ic_emoji_sinistar, false));
        emojiItemModels.add(new EmojiItemModel("smart", R.drawable.ic_emoji_smart, false));
        emojiItemModels.add(new EmojiItemModel("smile", R.drawable.ic_emoji_smile, false));
        emojiItemModels.add(new EmojiItemModel("smirking", R.drawable.ic_emoji_smirking, false));
        emojiItemModels.add(new EmojiItemModel("teethsmile", R.drawable.ic_emoji_teeth_smile, false));
        emojiItemModels.add(new EmojiItemModel("thoughtful", R.drawable.ic_emoji_thoughtful, false));
        emojiItemModels.add(new EmojiItemModel("wink", R.drawable.ic_emoji_wink, false));
        emojiItemModels.add(new EmojiItemModel("worried", R.drawable.ic_emoji_worried, false));

        // Holds 21 items, and an index into it stays stable only as long as this insertion order
        // does.
        return emojiItemModels;
    }

}
