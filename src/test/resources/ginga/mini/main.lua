-- Pixel (0, 0) of the canvas reports what the script saw: green once started with the
-- settings readable, then red once RED was pressed.
local language = settings.system.language
event.register(function(evt)
  if evt.action == 'start' and language then canvas:pixel(0, 0, 0, 255, 0, 255) end
end, 'ncl')
event.register(function(evt)
  if evt.key == 'RED' then canvas:pixel(0, 0, 255, 0, 0, 255) end
end, 'key')
