package com.valronix.eminibible;

// Les clefs publiques qui signent le contenu : une principale et une de secours.
// Un manifeste signé par la secours peut révoquer la principale.
final class ClesContenu {

    // Principale.
    static final String PRINCIPALE =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEczd5H6NGrmUAYkLqi+UnooXD+mZ47SF77joQyOJ/C4VlK/q8DRmqiPWS6ObudI2p6jhapZfh9c6f8gjCTDwpGw==";

    // De secours. Un manifeste valable signé par elle révoque la clef principale.
    static final String SECOURS =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4bVm+StbodhSqlzRs+7BLuqQ3iG6Q7SFVc8oHKzFE6bcbDIfA2SaFM/ZNPenSVanYcc6AntJ47dJ92Mps59Erw==";

    /**
     * Private constructor: the class only holds the two key constants and is never instantiated.
     */
    private ClesContenu() {}
}
