/*
 * Kotlin function object given to each MultiAnalysis unit, whose one-argument invocation forwards
 * the freed unit to its pool's onUnitFree.
 */
package cab.shashki.app.service.analysis;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;

final class UnitFreeListener extends FunctionReference implements Function1
{
    /**
     * The pool passed here is stored as the reference's receiver and used by onFree.
     */
    UnitFreeListener(Object pool){
        super(1, pool, AnalysisPool.class, "onUnitFree", "onUnitFree(Lcab/shashki/app/service/analizer/AnaliseUnit;)V", 0);
    }

    public final void onFree(final MultiAnalysis unit){
        ((AnalysisPool)receiver).onUnitFree(unit);
    }

    @Override
    public Object invoke(final Object unit){
        onFree((MultiAnalysis)unit);
        return Unit.INSTANCE;
    }
}
