/*
 * Function reference that binds the presenter's open method as a one-argument Kotlin function. The
 * engine adapter calls it with the tapped engine, and invoke casts the argument and returns Unit.
 */
package cab.shashki.app.ui.chess.fairy;

import cab.shashki.app.service.FairyRepository;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenEngineFunction extends FunctionReferenceImpl implements Function1 {
    OpenEngineFunction(Object receiver) {
        super(1, receiver, FairyCustomSettingsPresenter.class, "open", "open(Lcab/shashki/app/service/FairyRepository$CustomEngine;)V", 0);
    }

    @Override
    public Object invoke(Object engine) {
        openEngine((FairyRepository.CustomEngine) engine);
        return Unit.INSTANCE;
    }

    /**
     * receiver is the presenter given to the constructor, and the engine is forwarded to it
     * unchanged.
     */
    public final void openEngine(FairyRepository.CustomEngine engine) {
        ((FairyCustomSettingsPresenter) this.receiver).open(engine);
    }
}
