package kd.fi.cas.business.opservice;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.params.ParamMap;

/**
 * The business service behind a bill operation: the fields it needs loaded, what it prepares from
 * the operation's parameters before the validators run, and its check of one bill (a
 * KDBizException names what is wrong).
 */
public interface IOpService {

    Collection<String> getSelector();

    void prepare(DynamicObject[] infos, ParamMap param);

    void validate(DynamicObject info);
}
