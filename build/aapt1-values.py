"""Rewrites an AAR's values XML into the form that aapt (not aapt2) reads; part of build/resources.sh."""
import re
import sys

for path in sys.argv[1:]:
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    new = re.sub(r"<macro\b[^>]*>.*?</macro>", "", new, flags=re.S)
    new = re.sub(r"<macro\b[^>]*/>", "", new)
    # attributes that the API 29 framework doesn't have
    new = re.sub(r'<attr\s+name="android:(lStar)"\s*/>', "", new)
    new = re.sub(r'<attr\s+format="[^"]*"\s+name="android:', '<attr name="android:', new)

    def dedupe(match):
        seen = set()
        out = []
        for line in match.group(0).split("\n"):
            m = re.search(r'<attr\s+name="([^"]+)"', line)
            if m and "/>" in line:
                if m.group(1) in seen:
                    continue
                seen.add(m.group(1))
            out.append(line)
        return "\n".join(out)

    new = re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe, new, flags=re.S)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)
