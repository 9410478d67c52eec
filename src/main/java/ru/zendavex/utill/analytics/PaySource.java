/*
 * Lists the purchase entry points sent with payments, each pairing a numeric source code with a
 * Russian description. Numbers are not unique: PREMIUM_FROM_GEOCHAT_COMMON,
 * PURSE_FROM_GEOCHAT_500_KARMA and PURSE_FROM_GEOCHAT_1000_KARMA all use 23, so a number cannot be
 * mapped back to a single constant.
 */
package ru.zendavex.utill.analytics;

public enum PaySource {
    TRIAL_PROMO_AFTER_REGISTRATION(54, "Триал после реги"),
    TRIAL_PROMO_AFTER_REGISTRATION_PHASE_2(85, "Триал после реги phase 2"),
    TRIAL_PROMO(95, "Триал внутри приложения"),
    TRIAL_PROMO_PHASE_2(96, "Триал внутри приложения phase 2"),
    PREMIUM_FROM_MY_PROFILE(19, "Премиум из анкеты"),
    PREMIUM_TRY_PURP_MORE_TWO_POINTS(37, "Более 2-х целей знакомств"),
    PREMIUM_FROM_PAGE_COUNT(45, "По счетчику переходов"),
    PREMIUM_FROM_UPLOAD_PHOTO_SCREEN(97, "Из окна с загрузкой фото"),
    PREMIUM_AFTER_SEND_MESSAGE(3, "Отправка сообщения"),
    PREMIUM_AFTER_ANSWER_TO_BOT(36, "Ответ на фейкового бота"),
    PREMIUM_TRY_SELECT_INVISIBLE_MODE(21, "Невидимка в профиле"),
    PREMIUM_AFTER_START_STREAM_WATCH(43, "Просмотр видеотрансляции"),
    PREMIUM_TRY_CREATE_GEOCHAT(98, "Создание геочата"),
    PREMIUM_FROM_SYMPATHY_I_LIKED(2, "Симпатии. Нравлюсь"),
    PREMIUM_FROM_GEOCHAT_COMMON(23, "Геочаты"),
    GO_TO_TRENDS(14, "Поднятие в тренде"),

    PURSE_FROM_MY_PROFILE(18, "Кошелек из анкеты"),
    PURSE_TRY_SEND_GIFT_FROM_CHAT(1, "Подарок из чата"),
    PURSE_TRY_SEND_GIFT_FROM_USER_PROFILE(99, "Подарок из профиля"),
    PURSE_TRY_SEND_STREAM_GIFT_FROM_PROMO(87, "Подарок из промо в трансляции"),
    PURSE_TRY_SEND_STREAM_GIFT(86, "Подарок в трансляции"),
    /**
     * Shares code 23 and the same description with PREMIUM_FROM_GEOCHAT_COMMON, so in reports it
     * cannot be told apart from that constant.
     */
    PURSE_FROM_GEOCHAT_500_KARMA(23, "Геочаты"),
    PURSE_FROM_GEOCHAT_1000_KARMA(23, "Геочаты"),

    /**
     * The week trial constants reuse the descriptions of the four trial constants above under
     * different codes (108 to 111 instead of 54, 85, 95 and 96), so only the number tells them
     * apart.
     */
    TRIAL_WEEK_PROMO_AFTER_REGISTRATION(108, "Триал после реги"),
    TRIAL_WEEK_PROMO_AFTER_REGISTRATION_PHASE_2(109, "Триал после реги phase 2"),
    TRIAL_WEEK_PROMO(110, "Триал внутри приложения"),
    TRIAL_WEEK_PROMO_PHASE_2(111, "Триал внутри приложения phase 2"),

    PREMIUM_FROM_SEARCH_NEARBY_PAYWALL(122, "Премиум из поиска"),
    PREMIUM_FROM_DATING_GAME_PAYWALL(13, "Премиум из игры знакомства"),

    SPOTLIGHT_VIP_PAYWALL(136, "Премиум в центр внимания"),
    SUBSCRIPTION_AUTOMATIC_RESTORE(141, "Автоматическое восстановление подписки"),

    SUCCESS_CHAT_BLOCK(25, "Блокировка переписки при достижении 10+"),

    TRIAL_PROMO_WITH_SLIDES(143, "Триал со слайдами внутри приложения"),
    TRIAL_POPUP(38, "Триал"),
    PAY_CONTACT(100, "Покупка контакта"),
    ;

    private int paySource;
    private String sourceDesc;

    PaySource(int paySource, String sourceDesc) {
        this.paySource = paySource;
        this.sourceDesc = sourceDesc;
    }

    /**
     * With this constructor the description is an empty string, so toString yields the number
     * followed by ". ".
     */
    PaySource(int paySource) {
        this.paySource = paySource;
        this.sourceDesc = "";
    }

    public int getPaySourceNumber() {
        return paySource;
    }

    public String getSourceDesc() {
        return sourceDesc;
    }

    /**
     * Produces the code, a period, a space and the description; TRIAL_POPUP, for example, yields
     * "38. " followed by its description.
     */
    @Override
    public String toString() {
        return paySource + ". " + sourceDesc;
    }
}
