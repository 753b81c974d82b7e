/*
 * Builds a fixed catalogue of card spreads, grouped into six themed lists, one for each public
 * getter. Each getter builds new SpreadModel objects on every call from private builders. The
 * builders read the title and description strings through the given Context, so the text follows
 * the current locale, and pair them with a drawable, a layout resource and a card count. A null
 * Context yields an empty list rather than a failure. The id strings are the only fields not drawn
 * from resources, so they stay the same across calls and languages.
 */
package com.welratec.android.data

import android.content.Context
import com.welratec.android.R
import com.welratec.android.model.SpreadModel

object SpreadsData {

    /**
     * Six general spreads; array order becomes list order, and a null context returns an empty
     * list before any resource lookup.
     */
    fun getBasicSpreads(context: Context?): List<SpreadModel> {
        if (context == null) return emptyList()

        return arrayOf(
                celticCross(context),
                eitherOr(context),
                spreadSnapshot(context),
                fiveCardSpread(context),
                spreadAdvice(context),
                spreadElementsOfLife(context)
        ).toList()
    }

    /**
     * Six love spreads, built again on every call in the order listed.
     */
    fun getLoveSpreads(context: Context?): List<SpreadModel> {
        if (context == null) return emptyList()

        return arrayOf(
                spreadFindLove(context),
                spreadLetItGo(context),
                spreadYourRelationship(context),
                spreadReunited(context),
                spreadRomance(context),
                spreadQuickLove(context)
        ).toList()
    }

    /**
     * Two career spreads; as in every getter here, a null context gives emptyList rather than
     * throwing.
     */
    fun getCareerSpreads(context: Context?): List<SpreadModel> {
        if (context == null) return emptyList()

        return arrayOf(
                spreadSuccess(context),
                spreadCareerPath(context)
        ).toList()
    }

    /**
     * Two future spreads: the weekly one first, then the horseshoe.
     */
    fun getFutureSpreads(context: Context?): List<SpreadModel> {
        if (context == null) return emptyList()

        return arrayOf(
                spreadWeek(context),
                spreadHorseshoe(context)
        ).toList()
    }

    /**
     * Two health spreads, the oracle one before the mental one.
     */
    fun getHealthSpreads(context: Context?): List<SpreadModel> {
        if (context == null) return emptyList()
        return arrayOf(
                spreadOracleHealth(context),
                spreadHealthMental(context)
        ).toList()
    }

    /**
     * Three spirit spreads; across all six getters the catalogue holds 6+6+2+2+2+3 = 21 spreads.
     */
    fun getSpiritSpreads(context: Context?): List<SpreadModel> {
        if (context == null) return emptyList()

        return arrayOf(
                spreadSelfHealing(context),
                spreadReadMind(context),
                spreadExplorationDream(context)
        ).toList()
    }

    /**
     * Ten cards, the largest basic spread; its strings, illustration and layout all come from the
     * celtic resource family, while its id is a literal that does not depend on language.
     */
    private fun celticCross(context: Context) = SpreadModel(
                id = "8bdb68ac-ff63-4b22-a27b-20bbe3cbe873",
                title = context.getString(R.string.spread_title_celtic),
                description = context.getString(R.string.spread_description_celtic),
                landscapeIllustration = R.drawable.ic_spread_l_celtic,
                layout = R.layout.layout_spread_celtic,
                cards = 10
    )

    /**
     * Nine cards with the either_or layout; the drawable and strings use the shorter either key,
     * so a search for one name will not find the other.
     */
    private fun eitherOr(context: Context) = SpreadModel(
                id = "4948c05a-417d-46fa-a9ea-5bf8caeaf9d7",
                title = context.getString(R.string.spread_title_either),
                description = context.getString(R.string.spread_description_either),
                landscapeIllustration = R.drawable.ic_spread_l_either,
                layout = R.layout.layout_spread_either_or,
                cards = 9
    )

    /**
     * Twelve cards, the highest count in the whole catalogue; every other field comes from
     * snapshot-named resources.
     */
    private fun spreadSnapshot(context: Context) = SpreadModel(
                id = "588eec4f-ed9d-4cf4-9f6a-8974c59273fb",
                title = context.getString(R.string.spread_title_snapshot),
                description = context.getString(R.string.spread_description_snapshot),
                landscapeIllustration = R.drawable.ic_spread_l_snapshot,
                layout = R.layout.layout_spread_snapshot,
                cards = 12
    )

    /**
     * Five cards, the same count as the next two builders, so the card count alone cannot tell
     * these spreads apart; use the id or the layout instead.
     */
    private fun fiveCardSpread(context: Context) = SpreadModel(
                id = "942ab7f3-30c5-4036-b831-9c2abeae0444",
                title = context.getString(R.string.spread_title_five_card),
                description = context.getString(R.string.spread_description_five_card),
                landscapeIllustration = R.drawable.ic_spread_l_fivecard,
                layout = R.layout.layout_spread_five_card,
                cards = 5
    )

    /**
     * Five cards with the advice layout and illustration; each call constructs a new SpreadModel,
     * so separate calls never return the same instance.
     */
    private fun spreadAdvice(context: Context) = SpreadModel(
                id = "13dd25a8-579d-46a6-a08c-b69be0888c51",
                title = context.getString(R.string.spread_title_advice),
                description = context.getString(R.string.spread_description_advice),
                landscapeIllustration = R.drawable.ic_spread_l_advice,
                layout = R.layout.layout_spread_advice,
                cards = 5
    )

    /**
     * Last entry of the basic list; its layout resource is named elements, while the strings and
     * drawable use element_of_life.
     */
    private fun spreadElementsOfLife(context: Context) = SpreadModel(
                id = "3931919a-37ad-42cc-b48c-501d07ca0218",
                title = context.getString(R.string.spread_title_element_of_life),
                description = context.getString(R.string.spread_description_element_of_life),
                landscapeIllustration = R.drawable.ic_spread_l_elementoflife,
                layout = R.layout.layout_spread_elements,
                cards = 5
    )

    /**
     * First love spread, with six cards; together with the next five builders, the love list
     * totals 6+6+6+4+7+4 = 33 cards.
     */
    private fun spreadFindLove(context: Context) = SpreadModel(
                id = "cff048be-6c3b-4320-a124-090df6e8dd2c",
                title = context.getString(R.string.spread_title_find_love),
                description = context.getString(R.string.spread_description_find_love),
                landscapeIllustration = R.drawable.ic_spread_l_findlove,
                layout = R.layout.layout_spread_find_love,
                cards = 6
    )

    /**
     * The strings use the letting_go key, and the drawable is the numbered ic_spread_l_1 rather
     * than a named one.
     */
    private fun spreadLetItGo(context: Context) = SpreadModel(
                id = "c67a273c-7a0f-4adb-b38f-f722780ce027",
                title = context.getString(R.string.spread_title_letting_go),
                description = context.getString(R.string.spread_description_letting_go),
                landscapeIllustration = R.drawable.ic_spread_l_1,
                layout = R.layout.layout_spread_letting_go,
                cards = 6
    )

    /**
     * Six cards, with the relationship layout and the numbered drawable ic_spread_l_2.
     */
    private fun spreadYourRelationship(context: Context) = SpreadModel(
                id = "6ced2b31-c6f8-41cc-8fcf-8e7fb26c38cd",
                title = context.getString(R.string.spread_title_relationship),
                description = context.getString(R.string.spread_description_relationship),
                landscapeIllustration = R.drawable.ic_spread_l_2,
                layout = R.layout.layout_spread_relationship,
                cards = 6
    )

    /**
     * Four cards, tied with spreadQuickLove for the fewest in the love list.
     */
    private fun spreadReunited(context: Context) = SpreadModel(
                id = "b1fe64fd-3ca7-4057-b446-bffa22badce0",
                title = context.getString(R.string.spread_title_reunited),
                description = context.getString(R.string.spread_description_reunited),
                landscapeIllustration = R.drawable.ic_spread_l_3,
                layout = R.layout.layout_spread_reunited,
                cards = 4
    )

    /**
     * Seven cards, the most in the love list.
     */
    private fun spreadRomance(context: Context) = SpreadModel(
                id = "e9bff0bf-5747-4e39-aa06-fcb172029c56",
                title = context.getString(R.string.spread_title_romance),
                description = context.getString(R.string.spread_description_romance),
                landscapeIllustration = R.drawable.ic_spread_l_4,
                layout = R.layout.layout_spread_romance,
                cards = 7
    )

    /**
     * Four cards; it is the last item in getLoveSpreads, so it appears at the end of that list.
     */
    private fun spreadQuickLove(context: Context) = SpreadModel(
                id = "70fe53aa-6840-4812-816b-8e32e7302d1d",
                title = context.getString(R.string.spread_title_quick_love),
                description = context.getString(R.string.spread_description_quick_love),
                landscapeIllustration = R.drawable.ic_spread_l_5,
                layout = R.layout.layout_spread_quick_love,
                cards = 4
    )

    /**
     * Five cards; it pairs the numbered drawable ic_spread_l_6 with the success strings and
     * layout.
     */
    private fun spreadSuccess(context: Context) = SpreadModel(
                id = "0ef7c9ab-c43c-43f9-93c8-58b01fe59009",
                title = context.getString(R.string.spread_title_success),
                description = context.getString(R.string.spread_description_success),
                landscapeIllustration = R.drawable.ic_spread_l_6,
                layout = R.layout.layout_spread_success,
                cards = 5
    )

    /**
     * Seven cards; the layout is career_path, while the strings use the shorter career key.
     */
    private fun spreadCareerPath(context: Context) = SpreadModel(
                id = "370c1055-b8f0-4e0f-9f88-6200c206c364",
                title = context.getString(R.string.spread_title_career),
                description = context.getString(R.string.spread_description_career),
                landscapeIllustration = R.drawable.ic_spread_l_7,
                layout = R.layout.layout_spread_career_path,
                cards = 7
    )

    /**
     * Seven cards, the same count as spreadCareerPath and spreadRomance; first entry of
     * getFutureSpreads.
     */
    private fun spreadWeek(context: Context) = SpreadModel(
                id = "c90b6d76-5af2-44bb-b97c-e2e23d5c1794",
                title = context.getString(R.string.spread_title_week),
                description = context.getString(R.string.spread_description_week),
                landscapeIllustration = R.drawable.ic_spread_l_8,
                layout = R.layout.layout_spread_week,
                cards = 7
    )

    /**
     * Five cards; the only future spread whose drawable is named rather than numbered.
     */
    private fun spreadHorseshoe(context: Context) = SpreadModel(
                id = "736ac7f2-a748-4bc1-a9d4-91457dcd4946",
                title = context.getString(R.string.spread_title_horseshoe),
                description = context.getString(R.string.spread_description_horseshoe),
                landscapeIllustration = R.drawable.ic_spread_l_horseshoe,
                layout = R.layout.layout_spread_horseshoe,
                cards = 5
    )

    /**
     * Eight cards; the strings use the health_oracle key, which reverses the word order of the
     * builder's name.
     */
    private fun spreadOracleHealth(context: Context) = SpreadModel(
                id = "ea780fb4-fdfb-467d-95ad-59c98d429e79",
                title = context.getString(R.string.spread_title_health_oracle),
                description = context.getString(R.string.spread_description_health_oracle),
                landscapeIllustration = R.drawable.ic_spread_l_22,
                layout = R.layout.layout_spread_health_oracle,
                cards = 8
    )

    /**
     * Six cards; together with spreadOracleHealth, the health list totals 8+6 = 14 cards.
     */
    private fun spreadHealthMental(context: Context) = SpreadModel(
                id = "8d8a8d58-d182-4495-952c-843105079a24",
                title = context.getString(R.string.spread_title_health_mental),
                description = context.getString(R.string.spread_description_health_mental),
                landscapeIllustration = R.drawable.ic_spread_l_33,
                layout = R.layout.layout_spread_health_mental,
                cards = 6
    )

    /**
     * Six cards; first of the spirit spreads.
     */
    private fun spreadSelfHealing(context: Context) = SpreadModel(
                id = "578e18f1-b6ab-4e26-a5dd-72e53cf99ef0",
                title = context.getString(R.string.spread_title_self_healing),
                description = context.getString(R.string.spread_description_self_healing),
                landscapeIllustration = R.drawable.ic_spread_l_44,
                layout = R.layout.layout_spread_self_healing,
                cards = 6
    )

    /**
     * Six cards, with the read_mind layout and the numbered drawable ic_spread_l_55.
     */
    private fun spreadReadMind(context: Context) = SpreadModel(
                id = "7cf72494-05ae-4a29-9a22-ccf2bbd25c51",
                title = context.getString(R.string.spread_title_read_mind),
                description = context.getString(R.string.spread_description_read_mind),
                landscapeIllustration = R.drawable.ic_spread_l_55,
                layout = R.layout.layout_spread_read_mind,
                cards = 6
    )

    /**
     * Three cards, the fewest in the catalogue; the layout is dream_exploration, while the strings
     * use the dream key.
     */
    private fun spreadExplorationDream(context: Context) = SpreadModel(
                id = "b5595062-edf0-4005-bcbd-1c5f5a0307f3",
                title = context.getString(R.string.spread_title_dream),
                description = context.getString(R.string.spread_description_dream),
                landscapeIllustration = R.drawable.ic_spread_l_66,
                layout = R.layout.layout_spread_dream_exploration,
                cards = 3
    )

}
