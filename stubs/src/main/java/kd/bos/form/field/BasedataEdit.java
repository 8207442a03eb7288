// Stand-in for the host platform's BasedataEdit (signatures only until its issue gives it behaviour).
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {
	public boolean isF7Click() {
		throw new UnsupportedOperationException();
	}

	public void setDisplayName(LocaleString localeString) {
		throw new UnsupportedOperationException();
	}

	public void addAfterF7SelectListener(AfterF7SelectListener afterF7SelectListener) {
		throw new UnsupportedOperationException();
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener beforeF7SelectListener) {
		throw new UnsupportedOperationException();
	}

	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> consumer) {
		throw new UnsupportedOperationException();
	}
}
